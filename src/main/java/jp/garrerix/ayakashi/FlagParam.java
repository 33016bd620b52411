/*
 * Plain holder of a type code, a key and an index.
 */
package jp.garrerix.ayakashi;

class FlagParam {
	int type;
	String key;
	int index;
}
