package app.script;

/**
 * Implementers must also provide every ListPresenter method.
 */
public interface TtsListener extends ListPresenter {
    public void onProgress(int charFrom);
    public void onError(int errorCode);
    public void onRanges(int[] ranges);
    public void onMarker(ChrListView view, int charFrom, EditMode editMode);
    public void onFinish();
    public void onStop(int utteranceCount);
    public void onPause(int utteranceCount);

    public String prepareText(String text);
}
