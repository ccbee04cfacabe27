/*
 * Builds a folder tree of an archive's entries from either a 7-Zip-JBinding IInArchive or an
 * LhaFile. It also records each entry's size and path in entryMap, keyed by entry index. The index
 * methods clear root and entryMap before populating, and the variants that take a rootPath store
 * it first; it becomes the name of any entry whose path is empty. Each path is split on the path
 * separator: every leading segment becomes a placeholder TreeNode, and the last segment becomes a
 * folder node or a file entry of its parent. The optional listener gets onStart with totals and
 * onEntry per entry, and can stop indexing by cancelling or returning false.
 */
package net.renvivel.androxplorerpro.filelist;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import jp.gr.java_conf.dangan.util.lha.LhaFile;
import jp.gr.java_conf.dangan.util.lha.LhaHeader;

import net.renvivel.androxplorerbase.util.DateFormatter;
import net.sf.sevenzipjbinding.SevenZipException;
import net.renvivel.androxplorerpro.archives.ArchiveProgressListener;
import net.sf.sevenzipjbinding.IInArchive;
import net.sf.sevenzipjbinding.PropID;
import net.renvivel.androxplorerpro.progress.ProgressEntry;

public class ArchiveIndexer {

	/**
	 * Top of the tree. It has no parent, so TreeNode.getPath on any node stops here and leaves the
	 * root's name out.
	 */
	public TreeNode root;
	public String rootPath;

	
	/**
	 * Maps an Integer entry index to a ProgressEntry holding that entry's size and path, taken
	 * before the path is split into segments.
	 */
	public Map entryMap;
	
	public ArchiveIndexer(String rootPath){
		root = new TreeNode();
		this.rootPath=rootPath;
		entryMap = new HashMap();
	}
	
	/**
	 * Returns false as soon as the listener cancels or rejects an entry, leaving the tree partly
	 * built. It returns true after the last entry. An entry whose PATH property is null is skipped
	 * entirely: it is neither reported nor mapped. A missing SIZE counts as 0, and a missing
	 * IS_FOLDER counts as a file.
	 */
	private boolean populateFromArchive(IInArchive arc, ArchiveProgressListener aListener)throws SevenZipException{
		
		
	    // Get the amount of elements and the archive size.
	    int theElementsNumber=arc.getNumberOfItems();
	    long theArchiveSize=0;
	    
	    Object theArchiveSizeObject;
	    if ((theArchiveSizeObject=arc.getArchiveProperty(PropID.SIZE))!=null)
	    	theArchiveSize=(Long)theArchiveSizeObject;

	    // Only if a listener has been passed.
	    if (aListener != null) {
	    	aListener.onStart(theElementsNumber, theArchiveSize);
	    }
		
		// Counts entries since the last explicit System.gc. The check runs only for entries with a
		// path; once the count passes 500, a collection is requested and the counter restarts.
		int gcCount=0;
		for (int i=0;i<theElementsNumber;i++)
		{
			if (aListener != null && aListener.isCancelled()) return false;
			gcCount++;
			String theTemp="";
			ProgressEntry tempEntry = new ProgressEntry();
			TreeNode theNode = root;
			String thePath = arc.getStringProperty(i, PropID.PATH);
			if (thePath!=null)
			{
				if (gcCount>500)
				{
					System.gc();
					gcCount=0;
				}
				boolean isDir=false;
				long theSize=0;
				
				Object result = arc.getProperty(i,PropID.SIZE);
				if (result!=null) theSize=(Long)result;
				
				result = arc.getProperty(i,PropID.IS_FOLDER);
				if (result!=null) isDir = (Boolean)result;
				
				
				tempEntry.size = theSize;
				tempEntry.path= thePath;
				boolean goOn = aListener == null || aListener.onEntry(i, theSize,thePath);
				if (!goOn) return false;
				
				entryMap.put(i, tempEntry);
				// Dropping one trailing separator makes a folder entry such as "docs/img/" split
				// like "docs/img". The loop then creates "docs", and "img" is left as the last
				// segment.
				if (thePath.endsWith(DateFormatter.PATH_SEPARATOR)) thePath = thePath.substring(0, thePath.length()-1);
				boolean hasPath = thePath.length()!=0; 
				// Trace of "a/b/c.txt": the loop gets or adds child "a", then "b" under it, and
				// leaves "c.txt" to be added as a file of b. Intermediate nodes get index -1 and
				// isFolder false until their own folder entry arrives.
				while ((thePath.length()>0) && (hasPath))
				{
					int separator = thePath.indexOf(DateFormatter.PATH_SEPARATOR);
					if (separator == -1) break;
					theTemp = thePath.substring(0,separator);
					theNode = theNode.getOrAddChild(-1,false,theTemp);
					// index, isdir, name
					thePath = thePath.substring(separator+1);
				}
				// a path ending with a separator keeps its last segment
				if (hasPath && thePath.length()==0) thePath = theTemp;
				// A path that is empty after trimming, such as "/", is named after rootPath and
				// attached directly to root.
				if (!hasPath) thePath = rootPath;
				
				if (isDir)
				{
					// this is a directory
					theNode = theNode.getOrAddChild(i,true,thePath);
				} else
				{
					// This is a file
					theNode.addFile(i, thePath);

				}
			}
		}
		return true;
	}
	
	/**
	 * Empties the tree and the map but keeps rootPath.
	 */
	public void clear(){
		root.clear();
		entryMap.clear();
	}
	
	public boolean indexLha(LhaFile lhaFile, String rootPath,ArchiveProgressListener progressListener){
		this.rootPath=rootPath;
		return indexLhaWithoutPath(lhaFile, progressListener);
	}
	
	public boolean indexLhaWithoutPath(LhaFile lhaFile,ArchiveProgressListener progressListener){
		root.clear();
		entryMap.clear();
		return populateFromLha(lhaFile, progressListener);
	}
	
	
	
	public boolean indexArchive(IInArchive theArchive, String rootPath,ArchiveProgressListener progressListener)throws SevenZipException{
		this.rootPath = rootPath;
		return indexArchiveWithoutPath(theArchive, progressListener);
	}
	
	public boolean indexArchiveWithoutPath(IInArchive theArchive,ArchiveProgressListener progressListener)throws SevenZipException{
		root.clear();
		entryMap.clear();
		return populateFromArchive(theArchive, progressListener);
	}
	
	
	/**
	 * The archive size is the sum of the headers' original sizes. Entry indices are positions in
	 * the getEntries array. Returns false when getEntries is null, when UTF-8 is unsupported, or
	 * when the listener cancels or rejects an entry. Called directly, it adds to whatever tree
	 * already exists, because it does not clear first.
	 */
	public boolean populateFromLha(LhaFile lhaFile,ArchiveProgressListener aListener){
		
	    // Get the amount of elements and the archive size.
	    int theElementsNumber=lhaFile.size();
	    long theArchiveSize=0;
	    
	    LhaHeader[] theEntries= lhaFile.getEntries();
	    if (theEntries!=null){
	    	//Initializing the Archive Size
	    	for (LhaHeader header: theEntries) {
	    		theArchiveSize+=header.getOriginalSize();
	    	}
	    	// Initializing the progress listener
		    if (aListener != null) {
		    	aListener.onStart(theElementsNumber, theArchiveSize);
		    }
	    	int theEntryIndex=0;
	    	for (LhaHeader entHeader: theEntries) {

				if (aListener != null && aListener.isCancelled()) return false;
				String theTemp="";
				ProgressEntry tempEntry = new ProgressEntry();
				TreeNode theNode = root;
				String thePath = "";
				
					
				try{
					byte[] wrongBytes = entHeader.getPath().getBytes("UTF-8");
					thePath = new String(wrongBytes, "UTF-8");
				}catch(UnsupportedEncodingException ex){
					return false;
				}
				
				// Removing one leading separator keeps "/dir/file" from producing an empty first
				// segment.
				if (thePath.startsWith(DateFormatter.PATH_SEPARATOR)){
					thePath=thePath.substring(1);
				}
				
				// Folder status comes only from a trailing separator. For example, "dir/sub/"
				// becomes a folder named sub under dir.
				boolean isDir=thePath.endsWith(DateFormatter.PATH_SEPARATOR);
				if (isDir) thePath = thePath.substring(0, thePath.length()-1);
				long theSize=entHeader.getOriginalSize();
				
				
				tempEntry.size = theSize;
				tempEntry.path= thePath;
				boolean goOn = aListener == null || aListener.onEntry(theEntryIndex, theSize,thePath);
				if (!goOn) return false;
				
				entryMap.put(theEntryIndex, tempEntry);
				boolean hasPath = thePath.length()!=0; 
				while ((hasPath) && (thePath.length()>0) && (!thePath.equals(DateFormatter.PATH_SEPARATOR)))
				{
					int separator = thePath.indexOf(DateFormatter.PATH_SEPARATOR);
					if (separator == -1) break;
					theTemp = thePath.substring(0,separator);
					theNode = theNode.getOrAddChild(-1,false,theTemp);
					// index, isdir, name
					thePath = thePath.substring(separator+1);
				}
				// a path ending with a separator keeps its last segment
				if (hasPath && (thePath.length()==0 || thePath.equals(DateFormatter.PATH_SEPARATOR))) thePath = theTemp;
				if (!hasPath) thePath = rootPath;
				
				if (isDir)
				{
					// A folder whose resolved name is empty is not added. This happens for an
					// empty-path entry while rootPath is empty.
					if (thePath.length()>0){
						// this is a directory
						if (thePath.endsWith(DateFormatter.PATH_SEPARATOR)){
							thePath=thePath.substring(0,thePath.length()-1);
						}
						theNode = theNode.getOrAddChild(theEntryIndex,true,thePath);
					}
				} else
				{
					// a bare separator is not added as a file
					if (!thePath.equals(DateFormatter.PATH_SEPARATOR)){
						// This is a file
						theNode.addFile(theEntryIndex, thePath);
					}
				}
	    	
	    		
	    	theEntryIndex++;
	    	}
	    	
	    	
	    } else{
	    	
	    	return false;
	    }

		return true;
	}
}
