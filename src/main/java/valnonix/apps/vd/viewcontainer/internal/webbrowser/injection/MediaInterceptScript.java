package valnonix.apps.vd.viewcontainer.internal.webbrowser.injection;

/**
 * The media-intercept page script. It reports the URLs of the page's video and audio elements
 * (their src, currentSrc and source children) to the AppJsInterface bridge, once per URL and
 * document, and keeps listening for media that starts loading later. The page is marked done when
 * the script runs on a document that has finished loading. The script is one line without
 * comments or "%", so it also works as a "javascript:" URL.
 */
public final class MediaInterceptScript {

    private MediaInterceptScript() {
    }

    /**
     * The script itself, for evaluateJavascript.
     */
    public static String build() {
        // State kept on window survives running the script again in the same document. The
        // reported map stops a URL from being sent twice, and appMediaListening keeps the
        // listeners from being added again. The listeners capture on document because media events
        // such as loadstart and play do not bubble. A single URL goes to videoReady or audioReady;
        // several go as one JSON array.
        return "(function(){"
                + "var bridge=window.AppJsInterface;"
                + "if(!bridge){return;}"
                + "var pageUrl=window.location.href;"
                + "if(bridge.isMediaInterceptInjectAlreadyDone(pageUrl)){return;}"
                + "var reported=window.appMediaReported||(window.appMediaReported={});"
                + "function report(el){"
                +   "var found=[];"
                +   "function add(url){if(url&&!reported[url]){reported[url]=true;found.push(url);}}"
                +   "add(el.currentSrc);add(el.src);"
                +   "var sources=el.getElementsByTagName('source');"
                +   "for(var i=0;i<sources.length;i++){add(sources[i].src);}"
                +   "if(found.length==0){return;}"
                +   "var isVideo=el.tagName.toLowerCase()=='video';"
                +   "if(found.length==1){if(isVideo){bridge.videoReady(found[0]);}else{bridge.audioReady(found[0]);}}"
                +   "else if(isVideo){bridge.videosReady(JSON.stringify(found));}"
                +   "else{bridge.audiosReady(JSON.stringify(found));}"
                + "}"
                + "var media=document.querySelectorAll('video,audio');"
                + "for(var i=0;i<media.length;i++){report(media[i]);}"
                + "if(!window.appMediaListening){"
                +   "window.appMediaListening=true;"
                +   "var onMedia=function(e){var t=e.target;if(t&&t.tagName&&/^(video|audio)$/i.test(t.tagName)){report(t);}};"
                +   "document.addEventListener('loadstart',onMedia,true);"
                +   "document.addEventListener('play',onMedia,true);"
                + "}"
                + "if(document.readyState=='complete'){bridge.onMediaInterceptInjectDone(pageUrl);}"
                + "})();";
    }

    /**
     * The script as a "javascript:" URL, for WebView.loadUrl before KitKat.
     */
    public static String asJavascriptUrl() {
        // The prefix makes loadUrl run the script in the current page instead of navigating.
        return "javascript:" + build();
    }
}
