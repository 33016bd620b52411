/*
 * Alert dialog base class that stays open when the user touches outside it.
 */
package jp.garrerix.ayakashi;

import android.app.AlertDialog;
import android.content.Context;

public class TAlertDialog extends AlertDialog {

	protected TAlertDialog(Context context) {

		super(context);

		setCanceledOnTouchOutside(false);
	}

}
