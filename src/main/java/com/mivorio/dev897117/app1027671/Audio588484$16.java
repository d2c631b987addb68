/*
 * Callback for one audio item that forwards its loaded Shoutcast info to the owning Audio588484
 * and stores the fetched HTML on it only for result codes -3 and -1, leaving lastHtml unchanged
 * for other codes.
 */
package com.mivorio.dev897117.app1027671;

// Receives the shoutcast metadata for the item
final class Audio588484$16 implements com.mivorio.dev897117.app1027671.ShoutcastInfoLoader.LoadCallback {

	/*synthetic*/ final Audio588484 this$0;
	/*synthetic*/ final AudioItem item;
	
    Audio588484$16(final Audio588484 this$0, final AudioItem item) {
        super();
        this.this$0 = this$0;
        this.item = item;
    }
    
    @Override
    public final void onShoutcastLoaded(final ShoutcastInfo shoutcastInfo) {
        Audio588484.access$3100(this$0, item, shoutcastInfo);
    }
    
    @Override
    public final void onHtmlLoaded(final String lastHtml, final int n) {
        if (n == -3 || n == -1) {
            this$0.lastHtml = lastHtml;
        }
    }
}
