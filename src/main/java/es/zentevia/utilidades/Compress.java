/*
 * Packs a list of file paths into zip archives, either as one archive through zip() or as numbered
 * parts of about ten million bytes each through zipConVolumenes(). The split path keeps one open
 * ZipOutputStream and a running byte count in fields. constructNewStream opens a part and hands
 * each file to addEntry. addEntry writes the file while the count is at or under the limit;
 * otherwise it closes the part and calls constructNewStream again, starting from that same file. A
 * missing or failing file is skipped, and a fresh part starts at the next index.
 */
package es.zentevia.utilidades;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Compress {
	/**
	 * Bytes copied per read; also the size of each BufferedInputStream buffer.
	 */
	private static final int BUFFER = 2048;
	private List<String> _files;
	/**
	 * Output directory: zip() appends name to it directly, so there it must end with a separator,
	 * while part files are built with new File(path, ...).
	 */
	private String path;
	private String name;
	private ZipOutputStream zipOutputStream;
	/**
	 * Uncompressed bytes written to the current part; reset to 0 for each new part.
	 */
	private long currentSize;
	/**
	 * Number used in the next part's name; it is read before it is incremented, so the parts are
	 * name.part.0.zip, name.part.1.zip and so on.
	 */
	private int currentChunkIndex=0;
	
	//10MB
	private final long MAX_FILE_SIZE = 10000000L;
	private final String PART_POSTFIX = ".part.";
	private final String FILE_EXTENSION = ".zip";

	public Compress(List<String> files, String path,String name) {
	 _files = files;
	 this.path=path;
	 this.name=name;
	  
	}
 
	  /**
	   * Writes every file into path+name+".zip"; on any failure it returns false, leaving a partial
	   * archive behind.
	   */
	  public boolean zip() {
	  try  {
	    BufferedInputStream origin = null;
	    FileOutputStream dest = new FileOutputStream(path+name+".zip");
	    ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
	      dest));
	    byte data[] = new byte[BUFFER];
 
	    for(int i = 0; i < _files.size(); i++) {
	      String url= _files.get(i);
	      if(url.contains("file://"))
	    	  url=url.replace("file://", "");
	      Log.v("Compress", "Adding: " + url);
	      FileInputStream fi = new FileInputStream(url);
	      origin = new BufferedInputStream(fi, BUFFER);
	      // Two files with the same base name, such as a/x.jpg and b/x.jpg, make putNextEntry
	      // throw a ZipException, so zip() returns false.
	      ZipEntry entry = new ZipEntry(url.substring(url.lastIndexOf("/") + 1));
	      out.putNextEntry(entry);
	      int count;
	      while ((count = origin.read(data, 0, BUFFER)) != -1) {
	        out.write(data, 0, count);
	      }
	      origin.close();
	      fi.close();
	    }
	    out.close();
	  } catch(Exception e) {
	    e.printStackTrace();
	    return false;
	  }
	  return true;
	}
	  
	  public void zipConVolumenes(){
		  constructNewStream(0);
	  }
	  
	  
	  public void addEntry( ZipEntry entry,  byte [] data,  BufferedInputStream origin, int cont) throws IOException{
			// For a ZipEntry built from a name alone this is -1; it is only logged and plays no
			// part in the size test.
			long entrySize = entry.getSize();
			
			//once the current part has exceeded the maximum size, open a new part starting at this file
			Log.i("Compress", "currentSize "+currentSize+" entrySize "+entrySize+" MAX_FILE_SIZE "+MAX_FILE_SIZE);
			// The test runs before writing, so a part can pass the limit by one whole file: at
			// 9,999,000 bytes a 5,000,000-byte file is still added, and the next file opens a new
			// part.
			if (currentSize <= MAX_FILE_SIZE){
				this.zipOutputStream.putNextEntry(entry);
				int count;
				while((count = origin.read(data, 0, BUFFER)) != -1){
					zipOutputStream.write(data, 0, count);
					currentSize+=count;
				}
				
			} else {
				// This file's input is closed unread below, and the new part reopens the file at
				// index cont and starts with it.
				closeStream();
				constructNewStream(cont);
			}
			origin.close();
			
	  }
	  
	  
	  //close the stream properly
		private void closeStream() throws IOException
		{
				this.zipOutputStream.close();
		}

	  
	  
	  private void constructNewStream(int cont){
				 Log.i("Compress", "Contador "+cont);
				// Holds the stream this call opened, so the loop can tell when addEntry has put a
				// newer part in the field.
				ZipOutputStream part = null;
				try {
					this.zipOutputStream = new ZipOutputStream(new FileOutputStream(new File(path,constructCurrentPartName())));
					part = this.zipOutputStream;
					currentChunkIndex++;
					currentSize=0;
					    BufferedInputStream origin = null;

					    byte data[] = new byte[BUFFER];
					    int indice=cont;
					    for(indice = cont; indice < _files.size(); indice++) {
					      String url= _files.get(indice);
					      cont=indice;
					      if(url.contains("file://"))
					    	  url=url.replace("file://", "");
					      Log.v("Compress", "Adding: " + url);
					      FileInputStream fi = new FileInputStream(url);
					      origin = new BufferedInputStream(fi, BUFFER);
					      ZipEntry entry = new ZipEntry(url.substring(url.lastIndexOf("/") + 1));
					      cont=indice;
					       // After addEntry rolls over, the recursive call has already written the
					       // remaining files, so this part stops here.
					       addEntry(entry, data, origin,cont);
					       if (this.zipOutputStream != part)
					    	   return;
					      
					    }
					    closeStream();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					// part is null only when the part file itself could not be created, and then
					// nothing more is written; otherwise, with files a, b, c and b missing, part 0
					// holds a and the next part starts at c.
					if (part != null) {
						try {
							closeStream();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
						//skip the missing file and continue in a new part
						constructNewStream(cont+1);
					}
				}catch (IOException e) {
					e.printStackTrace();
					
					try {
						closeStream();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					//skip the file that failed and continue in a new part
					constructNewStream(cont+1);
				}
	  }
	 /**
		 * Constructs a filename for the current chunk based on index and 
		 * extension constants
		 */
		private String constructCurrentPartName()
		{
			StringBuilder partNameBuilder = new StringBuilder(name);
			partNameBuilder.append(PART_POSTFIX);
			partNameBuilder.append(currentChunkIndex);
			partNameBuilder.append(FILE_EXTENSION);
			return partNameBuilder.toString();
		}
		
	}
