/*
 * Holds one tool entry's icon, title, name and path; all four are set in the constructor and only
 * read afterwards.
 */
package com.velradex.funny.editor.video;

import android.graphics.drawable.Drawable;

public class ToolItem {
	private final String name, path;
	private Drawable icon;
	private String title;
    
    /**
     * Icon and title come first, before name and path.
     */
    public ToolItem(Drawable icon, String title, String name, String path) {
    	this.icon = icon;
        this.title = title;
        this.name = name;
        this.path = path;
    }
    
    public String getTitle() {
    	return title;
    }
    
    public Drawable getIcon() {
    	return icon;
    }
    
    public String getPath() {
    	return path;
    }
    
    public String getName() {
    	return name;
    }
}
