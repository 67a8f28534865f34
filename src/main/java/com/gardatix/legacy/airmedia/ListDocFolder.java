/*
 * Lists the folders under /mnt/ that directly hold document files and shows them in a grid;
 * tapping one opens ListDocsList with that folder's path. The recursive scan runs on a background
 * thread started from onResume while the list is empty, guarded by bScanning, and hands the
 * adapter build to the UI thread through CreateFolderList. When started with an attachment-file
 * extra, onCreate forwards it to ListDocsList at once without a loading dialog. The back key shows
 * a loading dialog and finishes the activity from a thread after a short pause.
 */
package com.gardatix.legacy.airmedia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ListDocFolder extends Activity {
	File folderNamesFile;
	public FolderAdapter folderAdapter = null;
	GridView gridview;
	List<String> gridItemsList;
	List<String> folderNames = null;
	private ProgressDialog pd = null;
	/** Set while a scan runs, so a resume meanwhile does not start a second one on the same list. */
	volatile boolean bScanning = false;
	Intent m_Intent = null;
	Bundle m_bundle = null;
	String attachmentFile = "";
	//supported document types
	String aSupportDocType[] = {"txt","xls","doc","xls","ppt","pdf", "docx", "pptx", "xlsx","pps" };
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        setTitle(getString(R.string.STR_IDX_TITLE_DOCUMENT));
        setContentView(R.layout.list_folder);
       	
       	Log.w("AWSENDER", "ListDocFolder::onCreate");
       	// Published for other classes; onDestroy clears it only if it still points to this
       	// instance, so a newer instance keeps its entry.
       	Global.m_ListDocFolderContext = this;
       	
       	m_Intent = getIntent();
    	m_bundle = m_Intent.getExtras();
       	gridview = (GridView)findViewById(R.id.gridview);
        gridItemsList = new ArrayList<String>();
        
        if(m_bundle != null && m_bundle.getString(getString(R.string.BUNDLE_IDX_ATTACHMENTFILE))!=null)
        {           	
        	attachmentFile = m_bundle.getString(getString(R.string.BUNDLE_IDX_ATTACHMENTFILE));        	
        }
        
        
        // The extra is cleared before forwarding and no dialog is shown here; onResume still
        // scans, since the list is empty.
        if(attachmentFile.length()>0)
        {
            Bundle bundle = new Bundle();
            Intent		intent;   
        	
	    	intent = new Intent();	    	
	    	bundle.putString(getString(R.string.BUNDLE_IDX_ATTACHMENTFILE), attachmentFile);	    	
	    	intent.setClass(this, ListDocsList.class);
	    	intent.putExtras(bundle);
	    	attachmentFile = "";
	    	startActivity(intent);
	    	System.gc();
	    	if(pd!=null)
	    		pd.dismiss();
        }
        else        	
        	pd = ProgressDialog.show(ListDocFolder.this, "", getString(R.string.STR_IDX_LOADING), true, false); 
        
        Log.w("AWSENDER", "ListDocFolder::attachmentFile = " + attachmentFile);
        
        
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
            {            	
            	Bundle bundle = new Bundle();
            	Intent m_intent = new Intent();
            	// Positions map to gridItemsList, the same list the adapter is built from, so the
            	// extra is the folder's absolute path.
            	bundle.putString("path", gridItemsList.get(position));
            	m_intent.putExtras(bundle);
            	m_intent.setClass(ListDocFolder.this, ListDocsList.class);   
            	
            	System.gc();
            	try {
					TimeUnit.MILLISECONDS.sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
      	
            	startActivity(m_intent);
            }
         });
    }
    
    /**
     * synchronized makes the check and set of bScanning one step, so two calls cannot both start a
     * scan.
     */
    public synchronized void startGetGridItemsList () {
        Log.i("AWSENDER", "start to get doc folder item list");
        if(bScanning)
        	return;
        bScanning = true;
        new Thread(){
        	public void run() {
           	 	// The scan runs off the UI thread; the adapter is only built on the UI thread in
           	 	// CreateFolderList.
           	 	File rootFile = new File("/mnt/");
        		
                if(gridItemsList == null){
                	Log.w("AWSENDER", "gridItemsList is null");
                	gridItemsList=new ArrayList<String>();
                }
                // The list is refilled in place, keeping the reference an existing adapter holds.
                gridItemsList.clear();
                ListDocFolder.this.getGridItemsList(rootFile);
                if(gridItemsList.size() != 0) {	
                	folderNames = new ArrayList<String>(gridItemsList.size());
                	for(int i=0; i<gridItemsList.size();i++){
                		Log.i("ListDocFolder", "all folders: "+ gridItemsList.get(i));
                		// Display names are the last path segment, e.g. "/mnt/sdcard/Download"
                		// gives "Download".
                		folderNames.add(gridItemsList.get(i).substring(
                				gridItemsList.get(i)
                				.lastIndexOf("/")+1));
                				
                	}
                	CreateFolderList();
                	if(pd!=null)
                		pd.dismiss();
				}else
				{
					if(pd!=null)
		        		pd.dismiss();
					// With no folders found, a dialog whose only button finishes the activity is
					// shown on the UI thread.
					ListDocFolder.this.runOnUiThread(new Runnable() { 
						public void run() 
						{    		
							new AlertDialog.Builder(ListDocFolder.this)
							.setTitle(getString(R.string.STR_IDX_REMINDER))
							.setMessage(getString(R.string.STR_IDX_NO_DOC_IN_DEVICE))
							.setNegativeButton(getString(R.string.STR_IDX_EXIT), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {		
									ListDocFolder.this.finish();
								}
							
							}).show();
					}});
				}
                // Cleared only after the adapter build has been posted, so a resume during the
                // scan does not start another one.
                bScanning = false;
        	};
		}.start();
    }
     
     /**
      * Depth-first: a folder is added before its subfolders, so parents precede their children in
      * the grid. Each call has its own catch, so a failure inside one subfolder stops only that
      * subtree while its siblings are still scanned.
      */
     public void getGridItemsList(File scandir) {
         Log.i("ListPicFolder", "getGridItemsList:: " + scandir);
    	 try {              	    		 
             File[] folders = listFolders(scandir);
             boolean isDocFileHere = isDocFileHere(scandir);
             
             if(isDocFileHere){
            	 gridItemsList.add(scandir.getAbsolutePath());
             }
             if (folders != null) {
     			for (int i = 0; i < folders.length; i++) {
 					String folderItem = folders[i].toString();
 					getGridItemsList(new File(folderItem));
     			}
        	}    
    	 } catch (Exception e) {
        	 e.printStackTrace();
        	 Log.e("AWSENDER", "getGridItemsList " + e);
         }
     }
     
	private File[] listFolders(File parent) {
         return parent.listFiles(new FilenameFilter() 
         {
             public boolean accept(File parent, String filename) {                 
                 File f = new File(parent.getAbsoluteFile() + "/" + filename);
              
                 // Names starting with a dot and anything that is not a directory are rejected.
                 if( filename.indexOf('.') == 0 || !f.isDirectory()) 
                	 return false;
                 
                 //skip folders marked with .nomedia
                 File[] nomediaFiles = f.listFiles(new FilenameFilter() 
                 {
 					public boolean accept(File dir, String filename) {
						return filename.equals(".nomedia");
 					}
                 });
                 
 					// A folder holding .nomedia is skipped together with everything under it; an
 					// unreadable folder lists null and is kept.
 					return (nomediaFiles != null) && (nomediaFiles.length > 0) ? false : true; 
             }
             
         });
    }
	

	/**
	 * True when the folder itself, not a subfolder, has an entry whose name ends in a listed
	 * extension; an unreadable folder gives null and false.
	 */
	private boolean isDocFileHere(File folder){
		 String ext0 = ".txt";
		 String ext1 = ".xls";
		 String ext2 = ".doc";
		 String ext3 = ".xls";
		 String ext4 = ".ppt";
		 String ext5 = ".pdf";
		 String ext6 = ".docx";
		 String ext7 = ".pptx";
		 String ext8 = ".xlsx";
		 String ext9 = ".pps";
	    // Extensions are lowercase with a dot to match the lowercased names in
	    // FileExtensionFilter, e.g. "Report.PDF" matches ".pdf".
	    FileExtensionFilter filterDoc = new FileExtensionFilter(ext0, ext1, ext2, ext3, ext4, ext5, ext6, ext7, ext8, ext9);
		File[] docFile = folder.listFiles(filterDoc);
		
		if(docFile != null && docFile.length > 0){
				return true;
		}
		else { 
			return false;
		}
	}
     protected void CreateFolderList(){
    	 Log.v("ListDocFolder", "CreateFolderList()");
    	 // Does nothing until a scan has set both lists; the adapter is built on the UI thread
    	 // because the scan calls this from its background thread.
    	 if(folderNames!=null && gridItemsList!=null)
    	 {
    		 ListDocFolder.this.runOnUiThread(new Runnable() {
    			 public void run() {
    				 folderAdapter = new FolderAdapter(ListDocFolder.this, gridItemsList, folderNames);
    				 gridview.setAdapter(folderAdapter);   
    			}});
    	 }
    }
 // Handle key down
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
    	switch (keyCode)
    	{	
			case KeyEvent.KEYCODE_BACK: 
			 	Log.v("AWSENDER", "ListDocFolder:: onKeyDown() KEYCODE_BACK");
			 	// A loading dialog it replaces is closed first.
			 	if(pd!=null)
			 		pd.dismiss();
			 	pd = ProgressDialog.show(ListDocFolder.this, "", getString((R.string.STR_IDX_LOADING)), true, false);
			 	// The pause runs on its own thread so the UI thread stays free to show the dialog
			 	// meanwhile.
			 	new Thread() {
					public void run() {
						System.gc();
						try {
							TimeUnit.MILLISECONDS.sleep(300);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						if(pd!=null) pd.dismiss();
						ListDocFolder.this.finish();
					}
				}.start();
				// Handled here: the superclass would finish at once, before the thread does.
                return true;
    	}
    	// Every other key gets the default handling.
    	return super.onKeyDown(keyCode, event);
    }
    protected void onRestart()
    {
    	Log.w("AWSENDER", "ListDocFolder::onRestart");
    	super.onRestart();
    }
    
    protected void onPostResume()
    {
    	super.onPostResume();
    }
    
    protected void onResume()
    {    	
    	Log.w("AWSENDER", "ListDocFolder::onResume");
    	// An empty list triggers a rescan, so a device with no documents rescans on every resume.
    	// While a scan runs, that scan builds the list and its adapter.
    	if(bScanning || gridItemsList.size() <= 0){
    		startGetGridItemsList();
    	}else{
    		// With a list already built, the adapter is rebuilt from it instead of rescanning.
    		CreateFolderList();
    		new Thread(){
    			public void run(){
    				if(pd!=null)pd.dismiss();
    			}
    		}.start();;
    	}
    	System.gc();
    	super.onResume();
    }
    
    protected void onStart()
    {
    	Log.w("AWSENDER", "ListDocFolder::onStart");
    	super.onStart();
    }
    
    protected void onStop()
    {
    	super.onStop();

    }
    
    protected void onPause()
    {
    	Log.w("AWSENDER", "ListDocFolder::onPause");
    	super.onPause();
    }
    
    protected void onDestroy()
    {
    	Log.w("AWSENDER", "ListDocFolder::onDestroy");
    	if(Global.m_ListDocFolderContext == this)
    		Global.m_ListDocFolderContext = null;
   		System.gc();
   		try {   			
			TimeUnit.MILLISECONDS.sleep(300);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
    	super.onDestroy();    		   	
    }
    
    /**
     * Accepts a file whose lowercased name ends with any given extension; the extensions
     * themselves are not lowercased, so they must be passed in lowercase.
     */
    class FileExtensionFilter implements FileFilter {
    	  private final String[] validExtensions;

    	  public FileExtensionFilter(String... validExtensions) {
    	    this.validExtensions = validExtensions;
    	  }

    	  @Override
    	  public boolean accept(File pathname) {
    	    // loop through each valid extension to see if it is valid
    	    boolean result = false;
    	    String name = pathname.getName().toLowerCase();
    	    for (String ext : validExtensions) {
    	      if (name.endsWith(ext)) {
    	        result = true;
    	        break;
    	      }
    	    }
    	    return result;
    	  }
    	}

}
