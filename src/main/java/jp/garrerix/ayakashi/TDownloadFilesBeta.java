/*
 * Keeps the game's downloadable data files in step with a server file list, driven by repeated
 * calls to tick() that advance a phase state machine. Once start() has set the first phase, tick()
 * requests the list through avg.tHttp and reconciles it with the per-file status saved in app
 * storage. It then asks the user to confirm, fetches each file that is not ready through
 * avg.tHttp2, and checks its size and MD5 before marking it ready and saving the status again.
 * Dialogs park the machine in PhaseDialogWait, and their button callbacks move the phase on.
 * getPackList() and getResult() read the same shared status map.
 */
package jp.garrerix.ayakashi;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

class TDownloadFilesBeta {
    static final private String ListFileName = "list.txt";
    static final private String DownloadingMessage = "ダウンロード中";
    static final private String FileStatusName = "file_status";

    /**
     * Phase values for tick(); PhaseDialogWait has no case in the switch, so while a dialog is
     * open tick() only returns true and waits for a callback to change phase.
     */
    static final private int PhaseNone = 0;
    static final private int PhaseGetList = 1;
    static final private int PhaseGetListWait = 2;
    static final private int PhaseFileDownload = 3;
    static final private int PhaseFileDownloadWait = 4;
    static final private int PhaseEnd = 9;
    static final private int PhaseDialogWait = 99;

    private Avg avg;
    private LinearLayout connectLayout;
    private ProgressDialog progressDialog;
    private int phase;
    /**
     * ARGB colour for the "通信中" label, opaque white by default, replaced by start() before the
     * indicator is built.
     */
    private int connectFontColor = 0xffffffff;
    /**
     * Count of consecutive failed attempts on the current file; tick() compares it with 3 before
     * falling back to an error dialog.
     */
    private int retry;
    /**
     * Phase the error dialogs' "再実行" button returns to: PhaseGetList after a list failure,
     * PhaseFileDownload after a file failure.
     */
    private int retryPhase;
    /**
     * Together with downloadList, makes isForceRetry() true only until a server list has been
     * processed in the current run.
     */
    private boolean forceRetry;
    private boolean downloadList;
    private List<String> dlFiles = new ArrayList<>();
    private int fileIndex;
    private long totalSize;
    /**
     * Keyed by the server-side file name; being a TreeMap, iteration is in name order, so download
     * order and the saved status lines are sorted.
     */
    private Map<String, FileStatus> fileStatus = new TreeMap<>();   // つじつま合わせ用のファイル一覧

    TDownloadFilesBeta(Avg avg) {
        this.avg = avg;
        // Status must be loaded before anything reads fileStatus; a missing or unreadable status
        // file leaves the map empty.
        loadFileStatus();
        getPackList();
    }

    /**
     * Both flags are reset on every start; when downloads are disabled by debug config, phase is
     * left unchanged, so from the initial PhaseNone tick() keeps returning false.
     */
    void start(int connectFontColor) {
        forceRetry = false;
        downloadList = false;
        if (!avg.tDebugConfig.downloadDisabled) {
            this.connectFontColor = connectFontColor;
            phase = PhaseGetList;
        }
    }

    /**
     * Returns true while work or a dialog is pending; PhaseEnd removes the indicator and progress
     * dialog and returns false on that same call, after which phase is PhaseNone.
     */
    boolean tick() {
        if (phase == PhaseNone)
            return false;

        switch (phase) {
        case PhaseGetList:
            showConnect();
            setVisibleConnect(true);
            avg.tStorageBeta.putCache(null, null);
            // The query carries the billing item's pack list; the response is cached under
            // list.txt and read back once tHttp is no longer busy.
            avg.tHttp.executeCgi3(ListFileName, "mode=list&os=a&com=" + avg.tBillingItem.getPackList(), false);
            phase = PhaseGetListWait;
            break;
        case PhaseGetListWait:
            if (!avg.tHttp.isBusy()) {
                int status = avg.tHttp.getErrorStatus();
                avg.tHttp.clearErrorStatus();

                if (status == THttp.StatusOK) {
// つじつま合わせ
                    for (String line : avg.tStorageBeta.loadTextCache(ListFileName)) {
                        // Server list lines need exactly six comma fields: content id, an unused
                        // field, group, file name, size and MD5 hex; lines of any other length are
                        // skipped.
                        String[] v = line.split(",");
                        if (v.length == 6) {
                            int contentId = Integer.parseInt(v[0]);
                            String group = v[2];
                            String fileName = v[3];
                            int size = Integer.parseInt(v[4]);
                            String mdString = v[5];
                            FileStatus fs;

                            if (fileStatus.containsKey(fileName)) {
                                fs = fileStatus.get(fileName);
                                // An unchanged entry whose local file has vanished is marked not
                                // ready; a changed size or hash replaces the metadata and deletes
                                // the stale local file; an unknown name is added as not ready.
                                // Entries not on the list stay as they are.
                                if (fs.hash.equals(mdString) && fs.size == size) {
                                    if (!isExists(fileName))
                                        fs.ready = false;
                                } else {
                                    fs.ready = false;
                                    fs.contentId = contentId;
                                    fs.group = group;
                                    fs.size = size;
                                    fs.hash = mdString;
                                    deleteFile(fileName);
                                }
                            } else {
                                fileStatus.put(fileName, new FileStatus(contentId, group, size, mdString, false));
                            }
                        }
                    }
                    // Example: two not-ready files of 1000 and 2048 bytes give dlFiles of both
                    // names and size 3048, which the confirm dialog passes to setProgressMax().
                    long size = 0;
                    dlFiles.clear();
                    fileIndex = 0;
                    totalSize = 0;
                    for (String fileName : fileStatus.keySet()) {
                        FileStatus fs = fileStatus.get(fileName);
                        if (!fs.ready) {
                            dlFiles.add(fileName);
                            size += fs.size;
                        }
                    }

// ダウンロード確認
                    if (dlFiles.size() > 0)
                        showDLConfirmDialog(size);
                    else
                        phase = PhaseEnd;
                    // Set even when nothing needs downloading, so a successful list fetch stops
                    // isForceRetry() from failing getResult().
                    downloadList = true;
                } else {
                    setVisibleConnect(false);
                    // A failed list fetch still ends quietly if every known file is already ready;
                    // otherwise the retry dialog can rerun the list request.
                    if (getResult()) {
                        phase = PhaseEnd;
                    } else {
                        retryPhase = PhaseGetList;
                        showErrorDialog2();
                    }
                }
            }
            break;
        case PhaseFileDownload:
            // fileIndex walks dlFiles in order; once past the last entry the pack storage is
            // initialised and the run ends.
            if (fileIndex < dlFiles.size()) {
                String fileName = dlFiles.get(fileIndex);
                String localName = getLocalName(fileName);
                setVisibleConnect(true);
                // The file is stored under its local name, while the request names the remote file
                // together with its content id.
                avg.tHttp2.execute(localName, String.valueOf(fileStatus.get(fileName).contentId) + "," + fileName);
                if (!avg.debugFlag)
                    setProgressMessage(DownloadingMessage);
                else
                    setProgressMessage(DownloadingMessage + "\n" + fileName);
                phase = PhaseFileDownloadWait;
            } else {
                avg.tStorageBeta.initializePack();
                phase = PhaseEnd;
            }
            break;
        case PhaseFileDownloadWait:
            if (!avg.tHttp2.isBusy()) {
                int status = avg.tHttp2.getErrorStatus();
                avg.tHttp2.clearErrorStatus();
                // fileIndex is not advanced on failure, so this is the same file that
                // PhaseFileDownload just requested.
                String fileName = dlFiles.get(fileIndex);

                if (status == THttp2.StatusOK) {
                    FileStatus fs = fileStatus.get(fileName);
                    // The cheap length check runs first, so a file of the wrong size is never
                    // hashed.
                    if (getFileSize(fileName) == fs.size && checkMD5(fileName, fs.hash)) {
                        fs.ready = true;
                        saveFileStatus();
                        totalSize += fs.size;
                        // totalSize now includes the finished file, so a current size of 0 puts
                        // the bar at the running total.
                        setProgress(0);
                        // Only a verified file resets retry, so each file has its own 3 tries.
                        retry = 0;
                        fileIndex++;
                        phase = PhaseFileDownload;
                        break;
                    }
                }

                // Failure path: the partial file is removed first. With retry at 0, the first two
                // failures re-request silently (retry 1, 2) and the third shows a dialog with
                // retry reset to 0.
                deleteFile(fileName);
                setVisibleConnect(false);
                retry++;
                if (retry < 3) {
                    phase = PhaseFileDownload;
                } else {
                    retry = 0;
                    retryPhase = PhaseFileDownload;
                    // A storage status gets the free-space message instead of the generic network
                    // error.
                    if (status == THttp2.StatusStorage)
                        showErrorDialog3();
                    else
                        showErrorDialog2();
                }
            }
            break;
        case PhaseEnd:
            hideConnect();
            hideProgress();
            phase = PhaseNone;
            return false;
        }
        return true;
    }

    void setForceRetry() {
        forceRetry = true;
    }

    boolean isForceRetry() {
        // Only reports a forced retry before this run has processed a server list.
        return forceRetry && !downloadList;
    }

    /**
     * True only when the map is non-empty and every entry is ready, unless downloads are disabled
     * by debug config or a forced retry is pending.
     */
    boolean getResult() {
        if (avg.tDebugConfig.downloadDisabled)
            return true;

        if (isForceRetry())
            return false;

        if (fileStatus.size() == 0)
            return false;

        for (FileStatus fs: fileStatus.values()) {
            if (!fs.ready)
                return false;
        }
        return true;
    }

    /**
     * Only files whose status is ready are offered to makePackList().
     */
    Map<String, List<String>> getPackList() {
        List<String> files = new ArrayList<>();

        for (String file: fileStatus.keySet()) {
            FileStatus fs = fileStatus.get(file);
            if (fs.ready)
                files.add(file);
        }
        return makePackList(files);
    }

    /**
     * Groups pack files by their first dotted part. For example "bg.12.3.a.pack" splits into five
     * parts and yields name bg, cid 12, version 3, os a; names with four or fewer parts or another
     * extension are ignored.
     */
    Map<String, List<String>> makePackList(List<String> files) {
        List<PACK> packs = new ArrayList<>();
        Map<String, List<String>> dst = new HashMap<>();
        for (String str: files) {
            String[] v = str.split("\\.");
            if (v.length > 4) {
                if (v[v.length - 1].equals("pack"))
                    packs.add(new PACK(v[0], Integer.parseInt(v[1]), Integer.parseInt(v[2]), v[3]));
            }
        }

        // Sorting before grouping leaves each name's list in ascending cid, then version order.
        Collections.sort(packs);
        for (PACK pack: packs) {
            List<String> dst2 = dst.get(pack.name);
            if (dst2 == null) {
                dst2 = new ArrayList<>();
                dst.put(pack.name, dst2);
            }
            dst2.add(pack.get());
        }
        return dst;
    }

// 通信中インジケータの表示
    private void showConnect() {
        if (connectLayout == null) {
            // Label height and spinner width scale with screen magnification from a 24 px base.
            float fontSize = avg.tScreenStatus.magnification * 24;

            connectLayout = new LinearLayout(avg);
            // The layout spans the surface width and right-aligns its children, so the spinner and
            // label sit in the top-right corner of the game surface.
            connectLayout.setGravity(Gravity.END);
            FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(avg.tScreenStatus.surfaceWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            fp.leftMargin = avg.tScreenStatus.left;
            fp.topMargin = avg.tScreenStatus.top;
            avg.frameLayout.addView(connectLayout, fp);

            ProgressBar progressBar = new ProgressBar(avg);
            connectLayout.addView(progressBar, new LinearLayout.LayoutParams((int) fontSize, ViewGroup.LayoutParams.MATCH_PARENT));

            TextView textView = new TextView(avg);
            textView.setText("通信中");
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
            textView.setTextColor(connectFontColor);
            connectLayout.addView(textView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    private void hideConnect() {
        if (connectLayout != null) {
            avg.frameLayout.removeView(connectLayout);
            connectLayout = null;
        }
    }

// 通信中インジケータの表示非表示
    private void setVisibleConnect(boolean visible) {
        if (connectLayout != null) {
            // INVISIBLE keeps the view attached, so showing it again needs no rebuild; only
            // hideConnect() removes it.
            connectLayout.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private void showProgress() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(avg);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            setProgressMessage("\n");
            setProgressMax(0);
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            // Cancelling the progress dialog aborts an active transfer and ends the run on the
            // next tick.
            progressDialog.setOnCancelListener(dialogInterface -> {
                if (avg.tHttp2.isBusy())
                    avg.tHttp2.cancel();
                phase = PhaseEnd;
            });
            progressDialog.show();
        }
    }

    private void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void setProgressMessage(String message) {
        if (progressDialog != null)
            progressDialog.setMessage(message);
    }

    /**
     * The bar counts KiB. A total of 0 becomes 1 byte, which still divides to a max of 0; 3048
     * bytes gives a max of 2.
     */
    private void setProgressMax(long max) {
        if (progressDialog != null) {
            if (max == 0)
                max = 1;
            progressDialog.setMax((int)(max / 1024));
            progressDialog.setProgress(0);
        }
    }

    /**
     * Progress is the bytes of finished files plus the given bytes of the current file, in KiB.
     */
    void setProgress(long currentSize) {
        if (progressDialog != null)
            progressDialog.setProgress((int)((currentSize + totalSize) / 1024));
    }

    /**
     * One line per file in the order contentId, group, name, size, hash, ready, matching what
     * loadFileStatus() parses; write errors are ignored.
     */
    private void saveFileStatus() {
        try {
            FileWriter fw = new FileWriter(avg.getFilesDir() + "/" + FileStatusName);
            try (PrintWriter pw = new PrintWriter(new BufferedWriter(fw))) {
                for (String file : fileStatus.keySet()) {
                    FileStatus fs = fileStatus.get(file);
                    pw.println(fs.contentId + "," + fs.group + "," + file + "," + fs.size + "," + fs.hash + "," + fs.ready);
                }
            }
            fw.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Reading the status file from scratch; lines without exactly six fields are dropped, and
     * ready is parsed from its "true" or "false" text.
     */
    private void loadFileStatus() {
        fileStatus.clear();
        try {
            FileReader fr = new FileReader(avg.getFilesDir() + "/" + FileStatusName);
            try (BufferedReader br = new BufferedReader(fr)) {
                for (; ; ) {
                    String line = br.readLine();
                    if (line == null)
                        break;
                    String[] v = line.split(",");
                    if (v.length == 6) {
                        int contentId = Integer.parseInt(v[0]);
                        String group = v[1];
                        String fileName = v[2];
                        int size = Integer.parseInt(v[3]);
                        String mdString = v[4];
                        boolean ready = Boolean.parseBoolean(v[5]);
                        fileStatus.put(fileName, new FileStatus(contentId, group, size, mdString, ready));
                    }
                }
            }
            fr.close();
        } catch (IOException e) {
        }
    }

    private String getLocalName(String fileName) {
        // Only a trailing "mp4" is replaced, so "op.mp4" is stored as "op.dat", while other names
        // are unchanged.
        return fileName.replaceAll("mp4$", "dat");
    }

    private boolean isExists(String fileName) {
        return new File(avg.tStorageBeta.getDataPath(), getLocalName(fileName)).exists();
    }

    private void deleteFile(String fileName) {
        new File(avg.tStorageBeta.getDataPath(), getLocalName(fileName)).delete();
    }

    /**
     * Removes every tracked local file and the status file, leaving an empty map so getResult()
     * reports false.
     */
    void deleteFiles() {
        for (String file: fileStatus.keySet())
            deleteFile(file);
        new File(avg.getFilesDir(), FileStatusName).delete();
        fileStatus.clear();
    }

    private long getFileSize(String fileName) {
        return new File(avg.tStorageBeta.getDataPath(), getLocalName(fileName)).length();
    }

    private boolean checkMD5(String fileName, String mdString) {
        MessageDigest md = null;
        // If the file cannot be opened, md stays null and the check returns false.
        try (FileInputStream fis = new FileInputStream(new File(avg.tStorageBeta.getDataPath(), getLocalName(fileName)))) {
            md = MessageDigest.getInstance("MD5");
            byte[] bytesBuffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = fis.read( bytesBuffer, 0, bytesBuffer.length )) >= 0) {
                md.update(bytesBuffer, 0, bytesRead);
            }
        } catch (IOException | NoSuchAlgorithmException ignored) {
        }
        if (md != null) {
            byte[] digest = md.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : digest)
                sb.append(String.format("%02x", b));
            return sb.toString().equals(mdString);
        }
        return false;
    }

    private void showErrorDialog1() {
        new AlertDialog.Builder(avg)
                .setMessage("通信に失敗しました")
                .setPositiveButton("とじる", (dialog, which) -> phase = PhaseEnd)
                .setOnCancelListener(dialog -> phase = PhaseEnd)
                .setCancelable(true)
                .create()
                .show();
        // The phase is set after show(); the button callbacks run later and overwrite it.
        phase = PhaseDialogWait;
    }

    private void showErrorDialog2() {
        AlertDialog dialog = new AlertDialog.Builder(avg)
                .setMessage("通信に失敗しました")
                .setPositiveButton("再実行", (d, which) -> phase = retryPhase)
                .setNegativeButton("終了", (d, which) -> phase = PhaseEnd)
                .setOnCancelListener(d -> phase = PhaseEnd)
                .setCancelable(true)
                .create();
        // Touching outside the dialog is ignored, but the back key still cancels and ends the run.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        phase = PhaseDialogWait;
    }

    private void showErrorDialog3() {
        AlertDialog dialog = new AlertDialog.Builder(avg)
                .setMessage("ストレージへのアクセスに失敗しました\n十分な空き容量があるか確認してください")
                .setPositiveButton("再実行", (d, which) -> phase = retryPhase)
                .setNegativeButton("終了", (d, which) -> phase = PhaseEnd)
                .setOnCancelListener(d -> phase = PhaseEnd)
                .setCancelable(true)
                .create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        phase = PhaseDialogWait;
    }

    private void showDLConfirmDialog(long size) {
        AlertDialog dialog = new AlertDialog.Builder(avg)
                .setMessage("ゲームデータをダウンロードします\n※通信量が多いためWifi接続を推奨します")
                .setPositiveButton("実行", (d, which) -> {
                    showProgress();
                    setProgressMax(size);
                    retry = 0;
                    phase = PhaseFileDownload;
                })
                .setNegativeButton("終了", (d, which) -> phase = PhaseEnd)
                .setOnCancelListener(d -> phase = PhaseEnd)
                .setCancelable(true)
                .create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        phase = PhaseDialogWait;
    }

    /**
     * A parsed pack file name; get() rebuilds the "name.cid.version.os.pack" form.
     */
    class PACK implements Comparable<PACK> {
        String name;
        int cid;
        int version;
        String os;

        PACK(String n, int c, int v, String o) {
            name = n;
            cid = c;
            version = v;
            os = o;
        }

        String get() {
            return name + "." + cid + "." + version + "." + os + ".pack";
        }

        /**
         * Orders by name, then cid, then version; os is not compared.
         */
        public int compareTo(PACK t) {
            int r = name.compareTo(t.name);
            if (r == 0) {
                r = Integer.compare(cid, t.cid);
                if (r == 0) {
                    r = Integer.compare(version, t.version);
                }
            }
            return r;
        }
    }

    /**
     * Per-file record; ready means the local copy last passed the size and MD5 checks.
     */
    class FileStatus {
        int contentId;
        String group;
        int size;
        String hash;
        boolean ready;

        FileStatus(int cid, String grp, int sz, String h, boolean r) {
            contentId = cid;
            group = grp;
            size = sz;
            hash = h;
            ready = r;
        }
    }
}
