package com.mivorio.dev897117.app1027671;

/**
 * Receives the result of loading the track info.
 */
final class Audio588519$16 implements HtmlFetchTask.LoadCallback {
	final Audio588519 this$0;
	final AudioItem val$item;
    
    Audio588519$16(Audio588519 audio588519, AudioItem audioitem)
    {
        super();
        this$0 = audio588519;
        val$item = audioitem;
    }

	@Override
	public final void onLoadContent(ShoutcastInfo info) {
        // Hands the fetched info to the outer class with the item this callback was made for.
        Audio588519.access$3100(this$0, val$item, info);
	}

	@Override
	public final void onLoadError(String html, int tblId) {
		// Keep the html for these error codes
		if(tblId == -3 || tblId == -1) {
			// Other codes leave lastBadHtml unchanged.
			this$0.lastBadHtml = html;
		}
	}
}
