/*
 * Callback for an HtmlFetchTask fetch tied to one AudioItem. A successful ShoutcastInfo is passed
 * along with the item to Audio588516.access$3100, while an error only records its message on the
 * Audio588516 instance.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588516$16
  implements HtmlFetchTask.LoadCallback
{
  final Audio588516 audio;
  final AudioItem item;
  
  Audio588516$16(Audio588516 paramAudio588516, AudioItem paramAudioItem)
  {
    this.audio = paramAudio588516;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onLoaded(ShoutcastInfo paramShoutcastInfo)
  {
    Audio588516.access$3100(this.audio, this.item, paramShoutcastInfo);
  }
  
  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 store the message in lastErrorMessage; any other code is ignored.
    if ((paramInt == -3) || (paramInt == -1)) {
      this.audio.lastErrorMessage = paramString;
    }
  }
}
