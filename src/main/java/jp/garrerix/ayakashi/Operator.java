package jp.garrerix.ayakashi;

class Operator
{
	/**
	 * The numeric codes and the strings below correspond by name: NEG matches "neg", NOT matches
	 * "!", INV matches "~".
	 */
	static final int NEG = 1; // 否定
	static final int NOT = 2; // NOT論理 
	static final int INV = 3; // ビット反転
	
	static final String STRNEG = "neg"; // 否定
	static final String STRNOT = "!"; // NOT論理 
	static final String STRINV = "~"; // ビット反転

	int pos;
	int size;
	int operator;
}
