/*
 * Abstract base for file and directory entries. The constructor stores context, path, root and
 * type, takes the file name if the path exists, and then calls the subclass's LoadThumbnail.
 * Because that call is made inside this constructor, subclass field initializers and constructor
 * bodies have not yet run when LoadThumbnail executes. GetDirectories and GetFiles list the direct
 * children of path.
 */
package com.zalmevo.thumbnailer.io.items;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class FileItem {
    protected FileItemType type = FileItemType.UNKNOWN;
    protected String filenameonly, rootpath, path;
    protected Context mContext;
    protected Date creationdate;
    protected Bitmap thumbnail;
    protected long filesize;
    
    protected boolean isDirectory, isRoot;
    
    public FileItem(Context cnt, String abspath, FileItemType t, String root){
        //data
        isDirectory = false;
        isRoot = false;
        mContext = cnt;
        path = abspath;
        rootpath = root;
        type = t;
        
        // setup
        if(this.path!=null){
            File f = new File(this.path);
            if(f.exists()){            
                // filenameonly stays null for a null or nonexistent path.
                filenameonly = f.getName();
            }
        }
        
        /* load the thumbnail */
        LoadThumbnail();
    }
    
    /* GETTERS */    
    public Bitmap GetThumbnail(){return thumbnail;}
    public FileItemType GetType(){return type;}
    public String GetFilenameOnly(){return filenameonly;}
    public String GetRootpath(){return rootpath;}
    public String GetFilepath(){return path;}
    /**
     * ROOT and UNKNOWN items report no parent. Other items return File.getParent, which is itself
     * null for a top-level path.
     */
    public String GetParentFilepath(){String parent; if(type==FileItemType.ROOT || type==FileItemType.UNKNOWN){parent = null;}else{File f = new File(this.path); parent = f.getParent();} return parent;}
    public boolean isRoot(){return isRoot;}

    /* METHODS */
    abstract protected void LoadThumbnail();
    public List<String> GetDirectories(){
        List<String> dirs = new ArrayList<String>();

        File f = new File(this.path);
        if(f.isDirectory()){
            File[] files = f.listFiles();
            if(files != null){
                for(File fi : files){
                    // Folders whose names start with a dot are skipped. A path that is not a
                    // directory, or a listing that fails, yields an empty list.
                    if(fi.isDirectory() && !fi.getName().startsWith(".")){
                        dirs.add(fi.getAbsolutePath());
                    }
                }
            }
            files = null;
        }
        return dirs;
    }
    public List<String> GetFiles(FileItemType ft){
        // Types other than CR2, NEF, JPG and ARW fall back to the cr2 extension.
        String type = "cr2";
        switch(ft){
            case CR2:
                type = "cr2";
                break;
            case NEF:
                type = "nef";
                break;
            case JPG:
                type = "jpg";
                break;
            case ARW:
                type = "arw";
                break;
        }
        
        List<String> raw = new ArrayList<String>();

        File f = new File(this.path);
        if(f.isDirectory()){
            File[] files = f.listFiles();
            if(files != null){
                for(File fi : files){
                    // The extension match ignores case, so IMG_1.CR2 and img_1.cr2 both count for
                    // CR2; directories are excluded.
                    if(fi.isFile() && fi.getName().toLowerCase().endsWith("."+type)){
                        raw.add(fi.getAbsolutePath());
                    }
                }
            }
            files = null;
        }
        return raw;
    }
}
