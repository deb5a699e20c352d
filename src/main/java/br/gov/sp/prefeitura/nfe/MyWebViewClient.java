package br.gov.sp.prefeitura.nfe;

import android.webkit.WebViewClient;

/**
 * WebActivity subclasses this anonymously, so its client inherits both flags.
 */
class MyWebViewClient extends WebViewClient
{
    // flags para a informação de controle.
    boolean loadingFinished = true;  // define se a página foi carregada completamente ou não.
    boolean redirect = false;
}
