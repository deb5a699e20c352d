/*
 * Shows the splash layout without a title bar, then a background thread waits about two seconds,
 * closes this activity and opens WebActivity.
 */
package br.gov.sp.prefeitura.nfe;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

public class SplashScreenActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_RIGHT_ICON);
        setContentView(R.layout.splash);
        
       
        Thread logoTimer = new Thread() 
        {
	        public void run() 
	        {
	            try 
	            {
	                super.run();
	                int logoTimer = 0;
	                // The loop takes 20 sleeps of 100 ms, 2000 ms in all. Because finish and
	                // startActivity sit in the finally block, WebActivity opens even when the wait
	                // is interrupted.
	                while (logoTimer < 2000) 
	                {
	                    sleep(100);
	                    logoTimer = logoTimer + 100;
	                };
	                
	            } 
	            catch (Exception e) 
	            {
	                System.out.println("EXc=" + e);
	            } 
	            finally 
	            {
	                finish();
	                Intent intent = new Intent(SplashScreenActivity.this, WebActivity.class);
	                startActivity(intent);
	            }
	        }
        };
        logoTimer.start();
    }
}
