/*
 * Base for presenters that drive a ScreenView. It exports a script to a file and hands the file to
 * the view for sharing. It also wraps alerts, notices and a waiting indicator, and skips every
 * view call while no view is attached. The last waiting message and its text flag are kept, so
 * showWaitingAgain can show them again until hideWaiting clears them.
 */
package app.script;

import com.fentavex.fentavex3free.R;

public abstract class BasePresenter implements ScriptPresenter {
	ScreenView view;
	String waitingMessage;
	private boolean waitingTextShown;

	@Override
	public void exportScript(int scriptId, ScriptExporter.Format type) {
		FentavexUtil.instance.writeTrace("BasePresenter.handleScriptShare Entered");
		// Both rhr formats need a license; without one, only the pro offer is shown and nothing is
		// written.
		if ((type == ScriptExporter.Format.rhrV1 || type == ScriptExporter.Format.rhrV2) && !LicenseManager.instance.isLicensed()) view.showProOffer();
		else {
			UIScript.ScriptInfo si= UIScript.getScriptInfo(scriptId);
			String dir= FentavexUtil.instance.filesDirPath();
			// The txt format gets a .txt extension and every other format gets .rhr. For example,
			// rhrV1 writes "<script name>.rhr" into the files directory.
			String path= si.name + (type == ScriptExporter.Format.txt ? ".txt" : ".rhr");
			ScriptExporter.exportScript(scriptId, dir + "/" + path, type, new ScriptExporter.ExportCallback() {
				@Override
				public void onStatus(String s) {
					if (view != null) view.showWaiting(s);
				}

				@Override
				public void onComplete(String errMsg) {
					// The view can be detached while the export runs, so both callbacks check it
					// before use.
					if (view == null) return;
					view.hideWaiting();
					// An empty error message means success, so the file is shared; any other text
					// is shown as an alert.
					if (errMsg.equals(""))
						view.shareFile(dir, path);
					else
						view.showAlert(
							R.string.menu_export_script, errMsg
						);
				}
			});
		}
	}

	void showMessage(int title, String message) {
		if (view != null) view.showAlert(title, message);
	}

	void showDialog(int title, String message, ScriptCallback options) {
		if (view != null) view.showAlert(title, message, options);
	}

	void showNotice(String msg) {
		if (view != null) view.showMessage(msg);
	}

	void showWaiting(String message) { showWaiting(message, false); }

	/**
	 * waitingTextShown keeps showText so that showWaitingAgain shows the message again with the same flag.
	 */
	void showWaiting(String message, boolean showText) {
		waitingMessage= message;
		waitingTextShown= showText;
		if (view != null) view.showWaiting(message, showText);
	}

	void showWaitingAgain() {
		// Does nothing when no message has been set, or after hideWaiting.
		if (waitingMessage == null) return;
		showWaiting(waitingMessage, waitingTextShown);
	}

	void hideWaiting() {
		waitingMessage= null;
		if (view != null) view.hideWaiting();
	}

	public void attachView(ScreenView view) {this.view= view;}

	@Override
	public synchronized void detach() {
		view= null;
	}
}
