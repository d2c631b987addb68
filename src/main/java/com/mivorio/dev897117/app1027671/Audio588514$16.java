/*
 * Passes a loaded ShoutcastInfo for item to the owning Audio588514 and records some load errors on
 * it.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588514$16 implements HtmlFetchTask.LoadCallback {
   final Audio588514 owner;
   final AudioItem item;

   Audio588514$16(Audio588514 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onLoaded(ShoutcastInfo info) {
      Audio588514.access$3100(this.owner, this.item, info);
   }

   @Override
   public final void onError(String message, int code) {
      // Only codes -3 and -1 store the message in lastLoadError; any other error is dropped.
      if(code == -3 || code == -1) {
         this.owner.lastLoadError = message;
      }

   }
}
