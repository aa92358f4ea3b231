/*
 * Declares the hooks a player screen receives from its hosting activity: before/after pairs around
 * destroy, pause, resume, start and stop, plus back press, finish, state saving and creation from
 * the launching intent.
 */
package ad.player;

import android.content.Intent;
import android.os.Bundle;

public interface PlayerHandler {
    
    public boolean onBackPressed();
    public boolean onBeforeDestroy();
    public void onAfterDestroy();
    public void onSaveInstanceState(Bundle outState);
    public boolean onBeforePause();
    public void onAfterPause();
    public boolean onBeforeResume();
    public void onAfterResume();
    public boolean onBeforeStart();
    public void onAfterStart();
    public boolean onBeforeStop();
    public void onAfterStop();
    public boolean finish();
    public void onCreate(Intent intent, Bundle savedInstanceState);
    
}
