package jp.garrerix.ayakashi;

/**
 * Common base of the saved data classes (GlobalData, LocalData, TAlbumData); each subclass keeps
 * its own text form.
 */
abstract class TData {
}
