package app.data;

import android.content.DialogInterface;

//对话框确定按钮监听,点击后关闭对话框
public final class DismissClickListener implements DialogInterface.OnClickListener {
	
	/**
	 * Every action dismisses the dialog: 0 and 1 for OK buttons, the others for the cancel and
	 * acknowledge buttons.
	 */
	public final int action;
	
	public DismissClickListener(int action) {
		this.action =action;
	}
	
	private void handleDialog(DialogInterface dialog, int which) {
		
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		switch(this.action) {
		case 0:
			dialog.dismiss();
			break;
		default:
			dialog.dismiss();
			break;
		}				
	}
}
