package com.ralrino.media.editor.tool;

import javafx.scene.web.WebView;

public interface OverlayImageGenerator {
    public String generate(WebView view, float opacity, double ratio) throws Exception;
}
