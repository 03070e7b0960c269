/*
 * Base activity that hides the title bar and lets subclasses check that a set of runtime
 * permissions is granted.
 */
package com.soltador.common.activity;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

public class PermissionsHandlingActivity extends AppCompatActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
  }

  protected boolean hasPermissions(String... permissions) {
    // Before API 23 permissions are granted at install, so the result is true; null or empty input
    // also gives true.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && permissions != null) {
      for(String permission : permissions){
        // Stops at the first permission not granted.
        if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
          return false;
        }
      }
    }
    return true;
  }
}
