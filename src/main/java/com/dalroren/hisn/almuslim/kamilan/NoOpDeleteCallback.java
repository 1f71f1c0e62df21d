/*
 * Receives a file delete result and does nothing with it or with its constructor arguments.
 */
package com.dalroren.hisn.almuslim.kamilan;

final class NoOpDeleteCallback
  implements FileDeleteTask.DeleteCallback
{
  NoOpDeleteCallback(AudioCacheService service, String filePath) {}
  
  @Override
  public final void onDeleted(boolean deleteResult) {}
}
