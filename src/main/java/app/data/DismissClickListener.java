package app.data;

import android.content.DialogInterface;

//对话框确定按钮监听,点击后关闭对话框
public final class DismissClickListener implements DialogInterface.OnClickListener {
	
	/**
	 * Both 0 and 1 only dismiss the dialog; any other value leaves the dialog open after the
	 * click.
	 */
	public final int action;
	
	public DismissClickListener(int action) {
		this.action =action;
	}
	
	private void handleDialog(DialogInterface dialog, int which) {
		
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// Any action without a case here does nothing.
		switch(this.action) {
		case 0:
			dialog.dismiss();
			break;
		case 1:
			dialog.dismiss();
			break;
		}				
	}
}
