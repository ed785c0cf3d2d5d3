package com.lanmeno.roddyricch.popularsong;

/**
 * Fills the track info fields for an item and shows dialog 2 in place of dialog 3.
 */
final class AudioplayerActivity$17
  implements TrackInfoListener
{
  final AudioplayerActivity this$0;
  final AudioItem item;
  
  AudioplayerActivity$17(AudioplayerActivity paramAudioplayerActivity, AudioItem paramAudioItem)
  {
    this$0 = paramAudioplayerActivity;
    item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this$0.removeDialog(3);
    AudioplayerActivity.access$5300(this$0);
    this$0.infoTitle = item.title;
    // With no track info only the title and path come from the item, and the remaining fields are
    // cleared to empty strings.
    if (paramTrackInfo != null)
    {
      this$0.infoArtist = paramTrackInfo.artist;
      this$0.infoAlbum = paramTrackInfo.album;
      this$0.infoGenre = paramTrackInfo.genre;
    }
    else
    {
      this$0.infoArtist = "";
      this$0.infoAlbum = "";
      this$0.infoGenre = "";
    }
    this$0.infoComment = "";
    this$0.infoPath = item.path;
    AudioplayerActivity.access$5100(this$0);
    // The shown flag is set before access$5500 and showDialog, so they see it.
    this$0.trackInfoShown = true;
    AudioplayerActivity.access$5500(this$0);
    this$0.showDialog(2);
  }
}
