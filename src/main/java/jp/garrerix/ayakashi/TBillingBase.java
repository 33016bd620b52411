/*
 * Billing interface with do-nothing defaults. A subclass overrides what it supports; otherwise
 * tick and isBusy report false, isResponseOk is false, getResponseCode returns 0 and
 * getResultStatus returns StatusNone.
 */
package jp.garrerix.ayakashi;

public class TBillingBase {
	static final int StatusNone = -1;
	static final int StatusOK = 0;
	static final int StatusNotPurchase = 1;
	static final int StatusError = 2;

	TBillingBase() {}
	/**
	 * Google Play Billing Libraryのサービスに接続するためのセットアップを実行します
	 */
	public void create(){}

	public void getPay(){}
	/**
	 * 初期化する
	 */
	public void clean(){}
	/**
	 * SKUの詳細情報をリクエスト
	 */
	public void getDetails(boolean restore){}
	/**
	 * SKUの詳細情報をリクエスト
	 */
	public void getDetails(){}

	public boolean tick(){return false;}
	public void purchase(String contentsId){}

	public boolean isBusy(){return false;};
	public int getResponseCode(){return 0;}
	public boolean isResponseOk(){return false;}

	public int getResultStatus(){return StatusNone;}
}
