/*
 * Loads album rows from _listcg in the data path, or else from listcg, skipping blank and ';'
 * lines, each row split on commas. Column 0 of a row is returned as the thumbnail name and the
 * later columns are its images, numbered across all albums in row order for the global index
 * lookups.
 */
package jp.garrerix.ayakashi;

import java.util.ArrayList;
import java.util.List;

class TAlbumData extends TData {
	// アルバムリスト
	private List<String[]> albumList;

	TAlbumData(Avg act) {
		this.albumList = new ArrayList<String[]>();

		// リストデータ読み込みトライ
		List<String> lines = act.tStorageBeta.loadTextFromDataPath("_listcg");
		if (lines == null) {
			// データパスに無い場合は listcg を読み込む
			lines = act.tStorageBeta.loadText("listcg");
		}

		// リストに保存
		if (lines != null) {
			for (String line : lines) {
				if (!line.isEmpty() && line.charAt(0) != ';') {
					this.albumList.add(line.split(","));
				}
			}
		}
	}

	int getAlbumGlobalIndex(int album, int index) {
		// Sums the image counts of earlier albums, e.g. rows with 3 and 2 images put album 2,
		// index 1 at global index 6.
		int offset = 0;
		for (int i = 0; i < album; i++) {
			offset += this.albumList.get(i).length - 1;
		}
		return offset + index;
	}

	int getAlbumGlobalIndex(String key) {
		int index = 0;
		for (int a = 0; a < this.albumList.size(); a++) {
			// Starts at column 1, counting in the same order as the int overload; no match returns
			// -1.
			for (int i = 1; i < this.albumList.get(a).length; i++) {
				if (this.albumList.get(a)[i].equals(key)) {
					return index;
				}
				index++;
			}
		}

		return -1;
	}

	int getAlbumItemCount() {
		return this.albumList.size();
	}
	
	int getAlbumImageCount(int album) {
		return this.albumList.get(album).length - 1;
	}

	String getAlbumFileName(int album, int index) {
		if (album < this.albumList.size() && index + 1 < this.albumList.get(album).length) {
			return this.albumList.get(album)[index + 1];
		}
		return null;
	}

	String getThumFileName(int album) {
		if (album < this.albumList.size()) {
			return this.albumList.get(album)[0];
		}
		return null;
	}
}
