// Skeleton until issue 10 ("TClickableMap and TMovie; the general map and #movie2") lands.
package jp.garrerix.ayakashi;

class TClickableMap {
	TClickableMap(Avg avg) {}
	void tick(TKey key) {}
	void setBitmap(String file) {}
	void start() {}
}
