/*
 * Opens an activity of class AlertDialog from onCreate and sets no content view of its own.
 */
package com.prilatia.ibass2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class main extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        startActivity(new Intent(this, AlertDialog.class));
   }

}
