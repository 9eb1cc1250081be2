/*
 * Lets a caller start an activity and get its result code and data back through a callback given
 * with each call.
 */
package valnonix.apps.libcommon.result;

import android.content.Intent;

public interface ActivityResultListener
{
  interface ResultCallback
  {
    void onActivityResult(int resultCode,Intent data);
  }

  void startActivityForResult(Intent intent,ResultCallback resultCallback);
}
