package com.lanmeno.roddyricch.popularsong;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info could not be got.
 */
final class AudioplayerActivity$19
  implements Runnable
{
  final AudioplayerActivity this$0;
  
  AudioplayerActivity$19(AudioplayerActivity paramAudioplayerActivity)
  {
    this$0 = paramAudioplayerActivity;
  }
  
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
