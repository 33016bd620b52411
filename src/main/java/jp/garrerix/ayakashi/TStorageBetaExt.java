package jp.garrerix.ayakashi;

import java.util.Set;

/**
 * TStorageBetaで検索に回す拡張子を管理する
 */
public class TStorageBetaExt {
    /** 拡張子 : なし */
    static final int ModeNone = 0;
    /** 拡張子 : テキスト */
    static final int ModeText = 1;
    /** 拡張子 : イメージ */
    static final int ModeImage = 2;
    /** 拡張子 : サウンド */
    static final int ModeSound = 3;
    /** 拡張子定義 : スクリプト */
    static final String ExtScript = ".src";
    /** 拡張子定義 : 文字列 */
    static final String ExtText = ".txt";
    /** 拡張子定義 : png */
    static final String ExtPng = ".png";
    /** 拡張子定義 : jpg */
    static final String ExtJpg = ".jpg";
    /** 拡張子定義 : ogg */
    static final String ExtOgg = ".ogg";

    /** ファイル名 */
    private String filename;
    /** モード */
    private int mode;
    /** 内部的なインデックス */
    private int index;

    /**
     * コンストラクタ
     * @param filename 自動的に拡張子を付け加えるファイル名(拡張子なし)
     * @param mode 拡張子のモード (ModeNone..なし, ModeText..テキスト, ModeImage..イメージ, ModeSound..サウンド)
     */
    TStorageBetaExt(String filename, int mode) {
        // ファイル名をメンバーに代入する
        this.filename = filename;

        // 拡張子モードを設定する
        this.mode = mode;

        // 最初の候補から始める
        this.index = 0;
    }

    /**
     * 次の拡張子付きファイル名を取得する
     * @return 拡張子付きファイル名 (候補がなくなればnull)
     */
    String getNext() {
        // Each call returns the next candidate for the mode, then null once they run out. Text
        // tries .src then .txt, images try .png then .jpg, and sound tries .ogg.
        String ext = null;

        switch(mode) {
            case ModeNone:
                if(index == 0) {
                    ext = filename;
                }
                break;

            case ModeText:
                if(index == 0) {
                    ext = filename + ExtScript;
                }
                else if(index == 1) {
                    ext = filename + ExtText;
                }
                break;

            case ModeImage:
                if(index == 0) {
                    ext = filename + ExtPng;
                }
                else if(index == 1) {
                    ext = filename + ExtJpg;
                }
                break;

            case ModeSound:
                if(index == 0) {
                    ext = filename + ExtOgg;
                }
                break;
        }

        // index advances even when null is returned, so the candidates are never reused.
        index++;

        return ext;
    }

    /**
     * 存在する拡張子付きファイル名を取得する
     * @param filenames ファイル名の列
     * @return ファイル名 (見つからなければnull)
     */
    String getFilename(Set<String> filenames) {
        // Consumes the candidates, so a second call on the same object finds nothing.
        for (String filename = getNext(); filename != null; filename = getNext()) {
            // 存在するファイルを前から検索して見つけたらそのファイル名を返す
            if (filenames.contains(filename)) {
                return filename;
            }
        }

        return null;
    }
}
