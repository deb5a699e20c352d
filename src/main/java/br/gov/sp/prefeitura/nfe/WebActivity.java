/*
 * Hosts the site in one WebView. A custom client decides which links stay in it and which go to
 * the dialer, a mail chooser or another app. It also shows a spinner while a page loads and offers
 * reload or exit when loading fails. A chrome client grants geolocation only to the configured
 * site host and stops any load that runs 120 seconds past dataHoraInicio. Link clicks, page starts
 * and the refresh menu reset that start time. The mostrarMensagem flag and the shared dialog field
 * tie onPageStarted, onPageFinished and the timeout together, so that one spinner exists per load.
 */
package br.gov.sp.prefeitura.nfe;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.GregorianCalendar;

public class WebActivity extends Activity implements GeolocationPermissions.Callback{
	
	/*Diálogo de carregamento*/
    public ProgressDialog dialog;
    
    /*Controla o tempo de espera*/
    private GregorianCalendar dataHoraInicio = (GregorianCalendar) GregorianCalendar.getInstance();
    /**
     * Set to the current time on each progress callback and compared with dataHoraInicio to get
     * the elapsed load time.
     */
    private GregorianCalendar agora;
    
    /*Flag*/
    private boolean mostrarMensagem = true;
    
    
    /**
     * Dismisses the current progress dialog for any message it receives.
     */
    Handler handler = new Handler(){
        public void handleMessage(Message msg) {
            dialog.dismiss();
    	}
    };
    
    public void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_RIGHT_ICON);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.web);
        
        // Declared final so the spinner's cancel button and the timeout check inside the anonymous
        // clients can call stopLoading on it.
        final WebView myWebView = (WebView) findViewById(R.id.webview);
        WebSettings webSettings = myWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        
        // Inside the anonymous clients, this refers to the client, so the progress dialog uses
        // this saved activity reference as its context.
        final Activity activity = this;
        
        myWebView.setWebViewClient (
    		  new MyWebViewClient() {  

            	@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
            		// Resetting the start time on every link click starts the 120-second clock
            		// afresh for each navigation.
            		dataHoraInicio = (GregorianCalendar)GregorianCalendar.getInstance();
            		/*trata os links de telefone*/
            		if (url.startsWith("tel:")) {
            			// Opens the dialer with the number filled in rather than placing a call.
            			// Returning true keeps the WebView from loading the tel: link.
            			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
            			view.getContext().startActivity(intent);
            			return true;
            		/*trata os links de e-mail*/
            		} else if (url.startsWith("mailto:")) {
            			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            			// The second setType replaces text/html with message/rfc822, and the
            			// address, subject and body come from the parsed mailto link.
            			MailTo mt = MailTo.parse(url);
            			intent.setType("text/html");
            			intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {mt.getTo()});
            			intent.putExtra(android.content.Intent.EXTRA_SUBJECT, mt.getSubject());
            			intent.putExtra(android.content.Intent.EXTRA_TEXT, mt.getBody());
            			intent.setType("message/rfc822");
            			view.getContext().startActivity(Intent.createChooser(intent, "E-Mail..."));
            			return true;  
            		/*Mantem o site usado no mesmo aplicativo*/
            		}else{
            			try{
                        	// Returning false loads the page in this WebView, but only when the
                        	// host equals Dominio_Site and the URL contains /mobile or /gmaps,
                        	// plain or encoded with %2f. For example, a matching host with
                        	// /mobile/x stays in the app, while a matching host with /desktop
                        	// opens in another app through ACTION_VIEW.
                        	if (Uri.parse(url).getHost().equals(view.getContext().getString(R.string.Dominio_Site))){
                        		if (url.toLowerCase().contains("/mobile") || url.toLowerCase().contains("/gmaps") || url.toLowerCase().contains("%2fgmaps")||url.toLowerCase().contains("%2fmobile")){
                        			return false;
                        		}
                        		else{
                            		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        			view.getContext().startActivity(intent);
                        			return true;
                            	}
                        	}
                        	else{
                        		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    			view.getContext().startActivity(intent);
                    			return true;
                        	}
                        }
                        catch(Exception e){
                             // A URL without a host makes getHost return null, so equals throws an
                             // exception that lands here. Returning true then means the link
                             // neither loads nor opens elsewhere.
                             e.printStackTrace();
                             return true;
                        }
            		}
            	}
            	
            	@Override
    	    	public void onPageStarted(WebView view, String url, Bitmap favicon) 
    	    	{
            		dataHoraInicio = (GregorianCalendar)GregorianCalendar.getInstance();
            		// Only the first start of a load creates a dialog. Later starts, such as
            		// redirects, keep the existing one until onPageFinished sets the flag back to
            		// true.
            		if(mostrarMensagem){
	            		/*Exibe o diálogo de carregamento*/
	            		dialog = new ProgressDialog(activity);
	                    dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	                    dialog.setMessage("Carregando...");
	                    dialog.setCancelable(true);
	                    // The Cancelar button stops the WebView load. Because the dialog is
	                    // cancelable, the back key can also close it, but without stopping the
	                    // load.
	                    dialog.setButton2("Cancelar", new DialogInterface.OnClickListener() {
	                        public void onClick(DialogInterface dialog, int which) {
	                        	myWebView.stopLoading();
	                        }
	                    });
	                    dialog.show();
	                    mostrarMensagem = false;
            		}
    	    	}
            	
            	@Override
                public void onPageFinished(WebView view, String url){
            		// Setting the flag back to true lets the next load show a spinner. On the
            		// login page, an injected script gives every input a height of 32px and a font
            		// size of 16px.
            		dialog.dismiss();
            		mostrarMensagem = true;
            		/*Se estiver na página de login, redimensiona os campos do login*/
            		if(url.contains(getString(R.string.Pagina_Login)))
            			view.loadUrl("javascript:var inputCollection = document.getElementsByTagName(\"input\");" +
                               		 "for (var i=0; i<inputCollection.length; i++) {" +
                           			 "    inputCollection[i].style.height = '32px';" +
                           			 "    inputCollection[i].style.fontSize = '16px';" +
                           			 "}");
                }

            	/*Trata dos erros*/
            	@Override
            	public void onReceivedError(final WebView view, int errorCode, String description, String failingUrl){
            		// The screen stays on while the error dialog is open. Only Recarregar clears
            		// this before reloading; Sair finishes the activity.
            		view.setKeepScreenOn(true);
            		AlertDialog.Builder alertbox = new AlertDialog.Builder(view.getContext());
					alertbox.setMessage("Não foi possível acessar a internet. Verifique sua conexão e tente novamente.");

					alertbox.setNegativeButton("Sair", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							finish();
						}
					});

					alertbox.setPositiveButton("Recarregar", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							view.setKeepScreenOn(false);
							view.reload();

						}
					});

					alertbox.show();
            	}
             }
		 );
        
        myWebView.setWebChromeClient( 
        	   new WebChromeClient() 
        	   {
        		   @Override
        		   public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback){  
        			   String hostOrigem = Uri.parse(origin).getHost();
        			   // An origin without a host is denied. Passing false for retain means the
        			   // answer is not remembered, so the site is asked about again next time.
        			   boolean permitir = hostOrigem != null && hostOrigem.equals(getString(R.string.Dominio_Site));
        			   callback.invoke(origin, permitir, false);
        		   }
        		   
        		   @Override
        		   public void onProgressChanged(final WebView view, int newProgress){
        			   agora = (GregorianCalendar) GregorianCalendar.getInstance();
        			   /*Interrompe o carregamento ao atingir 120 segundos de espera*/
        			   if ((agora.getTimeInMillis() - dataHoraInicio.getTimeInMillis())/1000>=120){
        				   dialog.dismiss();
        				   // With the flag false, the onPageStarted that follows Recarregar shows
        				   // no spinner until onPageFinished sets the flag back to true.
        				   mostrarMensagem = false;
        				   myWebView.stopLoading();
		            		AlertDialog.Builder alertbox = new AlertDialog.Builder(view.getContext());
							alertbox.setMessage("Limite de tempo atingido. Verifique sua conexão e tente novamente.");
							alertbox.setPositiveButton("Recarregar", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									view.reload();

								}
							});

							alertbox.setNegativeButton("Sair", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									finish();
								}
							});
							alertbox.show();
        			   }
        		   }
        	   }
           );
        
        // The start address comes from resources, and the remaining settings below are applied
        // after this call.
        myWebView.loadUrl(getString(R.string.Endereco_Site));
        
        webSettings = myWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setGeolocationEnabled(true);
 	    webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
 	    webSettings.setSupportZoom(true);
    }
 
    /**
     * Reports whether the GPS location provider is enabled.
     */
    private boolean GPSEstaAtivo() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);      
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
    
    private boolean possuiConexao() {
        ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns false when there is no active network, and otherwise requires it to be both
        // available and connected.
        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isAvailable() && cm.getActiveNetworkInfo().isConnected();
    }
    
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A first back press returns false without reaching the superclass. Repeats and all other
        // keys go to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		WebView myWebView = (WebView) findViewById(R.id.webview);

		switch (item.getItemId()) {
		case R.id.mnHome:

			// Loads the start address again, then lets the superclass decide the return value.
			myWebView.loadUrl(getString(R.string.Endereco_Site));
			return super.onOptionsItemSelected(item);
		case R.id.mnAtualizar:
			// Resets the flag and the clock so the reload shows a spinner and gets a fresh
			// 120-second limit. The reload itself runs as JavaScript inside the page.
			mostrarMensagem = true;
			dataHoraInicio = (GregorianCalendar) GregorianCalendar.getInstance(); 
			myWebView.loadUrl("javascript:window.location.reload(true)");

			return true;

		case R.id.mnSair:
			// Asks before leaving. Sim finishes the activity, and Não only closes the dialog.
			AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
			alertbox.setMessage("Deseja sair da aplicação?");

			alertbox.setPositiveButton("Sim",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							finish();
						}
					});

			alertbox.setNegativeButton("Não",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {

						}
					});
			alertbox.show();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * The activity's own geolocation callback does nothing. Permission answers go through the
	 * callback that the WebView passes to onGeolocationPermissionsShowPrompt.
	 */
	public void invoke(String origin, boolean allow, boolean retain) {
		
	}
    
}
