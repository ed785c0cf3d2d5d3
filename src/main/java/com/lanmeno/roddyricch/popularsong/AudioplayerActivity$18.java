package com.lanmeno.roddyricch.popularsong;

/**
 * Fallback that shows track info with only the title and path, after dialog 3 is closed.
 */
final class AudioplayerActivity$18
  implements Runnable
{
  final AudioplayerActivity this$0;
  final AudioItem item;
  
  AudioplayerActivity$18(AudioplayerActivity paramAudioplayerActivity, AudioItem paramAudioItem)
  {
    this$0 = paramAudioplayerActivity;
    item = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    AudioplayerActivity.access$5300(this$0);
    // Unlike the listener path, access$5500 runs here before the fields are filled and before the
    // shown flag is set.
    AudioplayerActivity.access$5500(this$0);
    this$0.infoTitle = item.title;
    this$0.infoArtist = "";
    this$0.infoAlbum = "";
    this$0.infoGenre = "";
    this$0.infoComment = "";
    this$0.infoPath = item.path;
    AudioplayerActivity.access$5100(this$0);
    this$0.trackInfoShown = true;
    this$0.showDialog(2);
  }
}
