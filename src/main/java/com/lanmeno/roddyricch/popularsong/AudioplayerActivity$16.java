package com.lanmeno.roddyricch.popularsong;

/**
 * Track info lookup listener bound to one audio item; results go to the activity for that item.
 */
final class AudioplayerActivity$16
  implements TrackInfoLookup.Listener
{
  final AudioplayerActivity this$0;
  final AudioItem item;
  
  AudioplayerActivity$16(AudioplayerActivity paramAudioplayerActivity, AudioItem paramAudioItem)
  {
    this$0 = paramAudioplayerActivity;
    item = paramAudioItem;
  }
  
  @Override
  public final void onResult(LookupResult paramLookupResult)
  {
    AudioplayerActivity.access$3300(this$0, item, paramLookupResult);
  }
  
  @Override
  public final void onStatus(String paramString, int paramInt)
  {
    // Only status codes -3 and -1 are kept as the lookup error text; every other status is
    // ignored.
    if ((paramInt == -3) || (paramInt == -1)) {
      this$0.lookupError = paramString;
    }
  }
}
