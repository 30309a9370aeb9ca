/*
 * Static helpers for the app's file storage. They resolve app-relative paths under a cached root
 * folder, and they read, write, rename and delete files. They also copy streams, extract zip
 * archives with every entry path checked against the target folder, open packaged assets, parse
 * prefixed path strings into MidaRioPath values, and list folder contents as Lua tables. Most
 * methods report failure by returning false or null rather than throwing. The root that
 * GetRealHeader computes is set once and shared by every later getRealUrl call.
 */
package com.midario.framework;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import se.krka.kahlua.vm.LuaTable;
import se.krka.kahlua.vm.LuaTableImpl;

public final class FileUtil
{
	/**
	 * 获得上层目录
	 * @param path
	 * @return
	 */
	private static String getFileDir(String path){
		// Returns everything up to and including the last "/": "a/b/c.txt" splits into three parts
		// and gives "a/b/", "/x/y" gives "/x/", and a path with no "/" gives "".
		String[] patharray = path.split("/");
		String rpath = "";
		if(patharray != null && patharray.length > 1){
			 for(int i=0; i < patharray.length -1; i++){
				 rpath += patharray[i] + "/";
			 }
		}
		return rpath;
	}
	
	/**
	 * Creates any missing parent folders and the file, then writes the bytes. Earlier content is
	 * replaced because the stream opens without append. Returns false if a folder or the file
	 * cannot be created or the write throws; errors from close are ignored.
	 */
	public static Boolean saveFile(byte[] bb, String NewFile)
	 {

	  File SaveFile = new File(NewFile);
	  File SaveFileDir = new File(FileUtil.getFileDir(NewFile));
	  DataOutputStream out = null;

	  try
	  {
		   if( !SaveFileDir.exists() )
		   {
			    if( !SaveFileDir.mkdirs() )
			    	return false;
		   }
		   if( !SaveFile.exists() )
		   {
			    if( !SaveFile.createNewFile() )
			    	return false;
		   }
	   
		   out = new DataOutputStream(new FileOutputStream(
    				SaveFile, false));
    		out.write(bb);

	  } catch (Exception e)
	  {
		   return false;
	  } finally
	  {
		   if (out != null)
		   {
			    try
			    {
				     out.close();
			    } catch (Exception e)
			    {
			    }
		   }
	  }
	  return true;
	 }
 
 public static byte[] readFile(String Url)
 {
  byte[] bb = null;
  File file = new File(Url);
  // 判断文件是否存在
  if (file.exists() && !file.isDirectory()) {

   DataInputStream in = null;
   try
   {
    // The buffer is sized from the file length cast to int, and one read call fills it. Any
    // exception makes the method return null, as it also does for a missing path or a directory.
    int iLength = (int)file.length();
    bb = new byte[iLength];
    in = new DataInputStream(
      new FileInputStream(file));

    in.read(bb);

   } catch (Exception e)
   {
    bb = null;
   } finally
   {
    if (in != null)
    {
     try
     {
      in.close();
     } catch (Exception e)
     {
     }
    }
   }
  }

  return bb;
 }
 
	private static boolean externalMemoryAvailable()
	{
		// Only the MEDIA_MOUNTED state counts as available.
		return android.os.Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED);
	}
	
	/**
	 * Root folder ending in "/". It is set by the first GetRealHeader call that has a context, and
	 * every later call reuses it whatever context it passes.
	 */
	private static String rootPath = null;
	
	/**
	 * 获得真实路径
	 * @param context
	 * @return
	 */
	private static String GetRealHeader(Context context){
		// Once rootPath is set, the context is no longer read. While it stays null, for example
		// after a null context on the first call, the method returns "".
		if(FileUtil.rootPath == null){
			boolean is_phone = true;
			
			// 手机则存储内存
			if(is_phone){

				if (context != null)
				{
					rootPath = context.getFilesDir().getAbsolutePath();
					
					// Appends "/" when missing so callers can concatenate relative names directly,
					// e.g. "/data/files" becomes "/data/files/".
					if (!(rootPath.substring(rootPath.length() - 1,
							rootPath.length()).equals("/")))
					{
						rootPath = rootPath + "/";
					}
				}
			}
			// 平板则存储SDCard
			else{
				
				if (FileUtil.externalMemoryAvailable())
				{
					rootPath = android.os.Environment
							.getExternalStorageDirectory().getAbsolutePath();
					
					if (!(rootPath.substring(rootPath.length() - 1,
							rootPath.length()).equals("/")))
					{
						rootPath = rootPath + "/";
					}
				}
			}
		}
		return rootPath != null ? rootPath : "";
	}
	
	/**
	 * 检查文件是否存在
	 * @param url
	 * @return
	 */
	public static boolean exists(String url){
		File file = new File(url);
		return file.exists();
	}
	
	/**
	 * 删除资源
	 * @param file
	 */
	private static void deleteFile(File file) {
		// Deletes depth first: a directory's children are removed before the directory itself,
		// since a non-empty directory cannot be deleted. The results of delete are not checked.
		if (file.exists()) {
			if (file.isFile()) {
				file.delete();
			}
			else if (file.isDirectory()) {
				File files[] = file.listFiles();
				if(files != null){
					for (int i = 0; i < files.length; i++) {
						deleteFile(files[i]);
					}
				}
				file.delete();
			}
		}
	} 
	
	/**
	 * Returns true even when the path did not exist or some deletion failed.
	 */
	public static boolean delete(String url){
		File file = new File(url);
		deleteFile(file);
		return true;
	}
	
	/**
	 * Prefixes the cached root, e.g. root "/data/files/" and "a.txt" give "/data/files/a.txt".
	 */
	public static String getRealUrl(Context context, String url){
		String path = GetRealHeader(context);
		return path + url;
	}
	
	/**
	 * Maps PATH_FILE, PATH_TEMP and PATH_CACHE to the "midario/file/", "midario/temp/" and
	 * "midario/cache/" folders under the root, e.g. PATH_CACHE and "img.png" give root +
	 * "midario/cache/img.png". Any other type returns url unchanged, without the root.
	 */
	public static String getRealUrl(Context context, String url, byte type){
		String path = GetRealHeader(context);
		switch(type){
		case MidaRioPath.PATH_FILE:
			url = path + "midario/file/" + url;
			break;
		case MidaRioPath.PATH_TEMP:
			url = path + "midario/temp/" + url;
			break;
		case MidaRioPath.PATH_CACHE:
			url = path + "midario/cache/" + url;
			break;
		}
		return url;
	}
	
	/**
	 * True only when this call created the folder; an already existing folder gives false.
	 */
	public static boolean CreatDir( String url )
	{
		boolean suc = false;
		
		File dir = new File(url);
	
		try{
			if( !dir.exists() )
			{
				if( dir.mkdirs() )
					suc = true;
			}
	
		}catch(Exception e){
	
		}
	
		return suc;
	}
	
	public static boolean fileExists(String url){
		File file = new File(url);
        return file.exists();
	}
	
	/**
	 * Renames only an existing regular file, creating the target's parent folders first. The
	 * result is that of File.renameTo; a missing source, a directory, or a parent that cannot be
	 * created gives false.
	 */
	public static boolean fileRename(String oldurl, String newurl){
		// file object
		File oldfile = new File(oldurl);
		// check exists
		if(oldfile.exists() && !oldfile.isDirectory()){
			File newfile = new File(newurl);
			File dir = new File(FileUtil.getFileDir(newurl));
			if( dir.exists() || dir.mkdirs()){
				return oldfile.renameTo(newfile);
			}
		}
		return false;
	}
	
	/**
	 * Creates an empty file if none exists and returns its File object either way; an IOException
	 * gives null instead.
	 */
	public static File CreatFile( String url )
	{
		File file = new File( url );
		
		try
		{
			file.createNewFile();
		} catch (IOException e)
		{
			file = null;
		}
		
		return file;
	}
	
	/**
	 * Copies until end of stream in 4096-byte chunks and returns the number of bytes copied. It
	 * flushes the output but closes neither stream.
	 */
	public static long copy(InputStream from, OutputStream to) throws IOException
	{
	        byte[] buf = new byte[4096];
	        long total = 0;
	        while (true)
	        {
	                int r = from.read(buf);
	                if (r == -1)
	                        break;
	                to.write(buf, 0, r);
	                total += r;
	        }

	        to.flush();
	        return total;
	}
	
	/**
	 * 复制一个文件并返回新的文件对象，复制失败时返回null
	 *
	 * @param path
	 * @param fileName
	 * @param input
	 */
	public static File write2SDFromInput(String path, String fileName, InputStream input)
	{
		File file = null;
	    OutputStream output = null;
	    try
	    {
	        FileUtil.CreatDir(path);
	        // path and fileName are joined without a separator, so path must end with one. If
	        // CreatFile returns null, the FileOutputStream constructor throws and the catch turns
	        // that into a null result. The input stream is left open.
	        file = FileUtil.CreatFile(path + fileName);
	        output = new FileOutputStream(file);
	        byte buffer[] = new byte[1024];
	        int len;
	        
	        while ((len = input.read(buffer)) != -1)
	        {
	            output.write(buffer, 0, len);
	        }
	        output.flush();
	    }
	    catch (Exception e)
	    {
	        e.printStackTrace();
	        file = null;
	    }
	    finally
	    {
	        try
	        {
	            if (output != null)
	                output.close();
	        }
	        catch (IOException e)
	        {
	            e.printStackTrace();
	        }
	    }

	    return file;
	}
	
	
	/**
	 * Compares canonical paths, so ".." parts and symbolic links are resolved before the check.
	 * The target may be the base itself or anything under the base plus a separator; the separator
	 * keeps a sibling such as "/out2" from matching base "/out".
	 */
	private static void checkEntryPath(File baseDir, File target) throws IOException
	{
		String base = baseDir.getCanonicalPath();
		String path = target.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		if (!path.equals(base) && !path.startsWith(prefix))
			throw new IOException("Entry is outside the target directory: " + target.getPath());
	}
	
	/**
	 * Extracts every entry of the zip file under rootPath, which is joined to entry names directly
	 * and so should end with a separator. Returns true only when all entries were written. The
	 * first IOException, including an entry outside the folder, stops extraction and returns
	 * false, and files already written stay in place.
	 */
	public static boolean unZipFile(File fileName, String rootPath) {
		boolean updateSuccessful = false;
        byte buffer[] = new byte[1024];
        ZipFile zipFile = null;
        try {
                zipFile = new ZipFile(fileName);
                Enumeration<?> entries = zipFile.entries();
                // Appending "." and taking the parent yields the folder itself when rootPath ends
                // with a separator, e.g. "/sd/out/" gives "/sd/out".
                File baseDir = new File(rootPath + ".").getAbsoluteFile().getParentFile();
                while (entries.hasMoreElements()) {

                        ZipEntry entry = (ZipEntry) entries.nextElement();
                        File loadFile = new File(rootPath + entry.getName());
                        // Checked before anything is created for this entry, so an escaping entry
                        // aborts extraction without being written.
                        checkEntryPath(baseDir, loadFile);
                        if (entry.isDirectory()) {
                        	loadFile.mkdirs();
                            continue;         
                        }
                        else{
                            if (!loadFile.getParentFile().exists()){
                                    loadFile.getParentFile().mkdirs();
                            }                  
                        }
                        OutputStream outputStream = new FileOutputStream(loadFile);                
                     InputStream   inputStream = zipFile.getInputStream(entry);
                        try {
                        while (true) {
                                int length = inputStream.read(buffer);
                                if (length <= 0)
                                        break;
                                outputStream.write(buffer, 0, length);
                        }
                        } finally {
                        // Closing in finally releases both streams for each entry even when a
                        // write fails.
                        outputStream.close();
                        inputStream.close();
                        }
                }
                updateSuccessful = true;
        } catch (IOException e) {
                e.printStackTrace();
        } finally {
                try {
                        if (zipFile != null)
                                zipFile.close();
                } catch (IOException e) {
                }
        }
        return updateSuccessful;
}
	
	public static boolean makeDir( String unZipDir )
	{
		boolean suc = false;
		
		try{
			
			File f = new File( unZipDir );
			
			if( !f.exists() )
				suc = f.mkdirs();
			
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return suc;
	}
	
	/**
	 * Extracts a zip read from the stream into outPathString, joining names with File.separator,
	 * and closes the stream through inZip on success and on failure. Any exception, such as an
	 * entry outside the folder, stops extraction and returns false; earlier files stay.
	 */
	public static boolean UnZipFolder( InputStream zipFileInput, String outPathString )
   {
	   boolean suc = false;
	   
	   ZipInputStream inZip = null;
	   try
	   {
		   inZip = new ZipInputStream(zipFileInput);
		   ZipEntry zipEntry;
	       String szName = "";
	       // The added separator and "." make the parent resolve to the output folder itself,
	       // which is the base for every entry check.
	       File baseDir = new File(outPathString + File.separator + ".").getAbsoluteFile().getParentFile();
	       
	       while ((zipEntry = inZip.getNextEntry()) != null)
	       {
	           szName = zipEntry.getName();

	           if (zipEntry.isDirectory())
	           {
	               //获取部件的文件夹名
	               szName = szName.substring(0, szName.length() - 1);
	               // Directory entry names end with "/", which is cut off above, so "res/img/"
	               // becomes "res/img".
	               File folder = new File(outPathString + File.separator + szName);
	               checkEntryPath(baseDir, folder);
	               folder.mkdirs();
	           }
	           else
	           {
	           	checkEntryPath(baseDir, new File(outPathString + File.separator + szName));
	           	// Every folder above the file is created here: "a/b/c.txt" creates "a/b", with or
	           	// without earlier directory entries.
	           	int index = szName.lastIndexOf(File.separator);
	           	//多层目录处理
	           	if (index > 0 && index < szName.length())
	           	{
	           		String folderName = szName.substring(0, index);
	           		File folder = new File(outPathString + File.separator + folderName);
	           		folder.mkdirs();
	           	}
	           	
	               File file = new File(outPathString + File.separator + szName);
	               // createNewFile leaves an existing file alone; the stream opened next
	               // overwrites its content.
	               file.createNewFile();
	               // 获取文件的输出流
	               FileOutputStream out = new FileOutputStream(file);
	               try {
	               int len;
	               byte[] buffer = new byte[1024];
	               // 读取（字节）字节到缓冲区
	               while ((len = inZip.read(buffer)) != -1)
	               {
	                   // 从缓冲区（0）位置写入（字节）字节
	                   out.write(buffer, 0, len);
	                   out.flush();
	               }
	               } finally {
	               out.close();
	               }
	           }
	       }
	       inZip.close();
	       
	       suc = true;
	   }catch( Exception e ){
		   try {
			   if (inZip != null)
				   inZip.close();
		   } catch (IOException ex) {
		   }
		   
	   }
	   
	   return suc;
   }
	
	 /**
	  * Same extraction as the stream version, but it opens the archive at zipFileString itself, so
	  * a missing or unreadable archive returns false.
	  */
	 public static boolean UnZipFolder( String zipFileString, String outPathString )
        {
                boolean suc = false;
        	
        	ZipInputStream inZip = null;
        	try
        	{
        		inZip = new ZipInputStream(new FileInputStream(zipFileString));
                ZipEntry zipEntry;
                String szName = "";
                File baseDir = new File(outPathString + File.separator + ".").getAbsoluteFile().getParentFile();
                
                while ((zipEntry = inZip.getNextEntry()) != null)
                {
                    szName = zipEntry.getName();

                    if (zipEntry.isDirectory())
                    {
                        //获取部件的文件夹名
                        szName = szName.substring(0, szName.length() - 1);
                        File folder = new File(outPathString + File.separator + szName);
                        checkEntryPath(baseDir, folder);
                        folder.mkdirs();
                    }
                    else
                    {
                    	checkEntryPath(baseDir, new File(outPathString + File.separator + szName));
                    	// "a/b/c.txt" gives index 3 and folder "a/b"; a name without a separator
                    	// gives -1 and skips this step.
                    	int index = szName.lastIndexOf(File.separator);
                    	//多层目录处理
                    	if (index > 0 && index < szName.length())
                    	{
                    		String folderName = szName.substring(0, index);
                    		File folder = new File(outPathString + File.separator + folderName);
                    		folder.mkdirs();
                    	}
                    	
                        File file = new File(outPathString + File.separator + szName);
                        file.createNewFile();
                        // 获取文件的输出流
                        FileOutputStream out = new FileOutputStream(file);
                        try {
                        int len;
                        byte[] buffer = new byte[1024];
                        // 读取（字节）字节到缓冲区
                        while ((len = inZip.read(buffer)) != -1)
                        {
                            // 从缓冲区（0）位置写入（字节）字节
                            out.write(buffer, 0, len);
                            out.flush();
                        }
                        } finally {
                        out.close();
                        }
                    }
                }
                inZip.close();
                
                suc = true;
        	}catch( Exception e ){
        		try {
        			if (inZip != null)
        				inZip.close();
        		} catch (IOException ex) {
        		}
        		
        	}
        	
        	return suc;
        }
	 
	 /**
	  * Opens a packaged asset, dropping a leading "/" because asset paths are relative, so
	  * "/img/a.png" opens "img/a.png". Returns null when the asset cannot be opened; the caller
	  * must close the returned stream.
	  */
	 public static InputStream getISFromPackage(Context context, String url){
		 AssetManager asset = context.getAssets();
		 if(asset != null){
			 // 获得软件目录吓的资源
			 InputStream inputstream = null;
			 try{
				 String realurl = url.startsWith("/") ? url.substring(1) : url;
				 inputstream = asset.open(realurl);
				 if(inputstream != null){
					 return inputstream;
				 }
			 }
			 catch(Exception e){
			 }
		 }
		 return null;
	 }
	 	 
	 /**
	  * 解析路径
	  */
	 public static MidaRioPath TreatPath(String src){
		 // Splits on "/" and reads each segment. The first segment containing "res:", "file:",
		 // "cache:" or "memory:" sets the type, and later such markers are ignored. A segment
		 // containing "tmp:" sets PATH_TEMP without setting the mark, so a later first marker can
		 // still replace it. Marker segments are left out of path, and the other non-blank
		 // segments are rejoined with "/". E.g. "res:/images//a.png" gives PATH_RES and
		 // "images/a.png".
		 String[] paths = src.split("/");
		 MidaRioPath result = new MidaRioPath();
		 if(paths != null && paths.length > 0){
			 boolean isMark = false;
			 for(int i = 0; i < paths.length; i++){
				 if(paths[i].indexOf("res:") >= 0) {
					 if(!isMark){
						 // 已经标记类型
						 isMark = true;
						 // 改变目录类型
						 result.type = MidaRioPath.PATH_RES;
					 }
				 }
				 else if(paths[i].indexOf("file:") >= 0) {
					 // 如果是文件目录
					 if(!isMark){
						 // 已经标记类型
						 isMark = true;
						 // 改变目录类型
						 result.type = MidaRioPath.PATH_FILE;
					 }
				 }
				 else if(paths[i].indexOf("cache:") >= 0) {
					 if(!isMark){
						 // 已经标记类型
						 isMark = true;
						 // 改变目录类型
						 result.type = MidaRioPath.PATH_CACHE;
					 }
				 }
				 else if(paths[i].indexOf("memory:") >= 0) {
					 if(!isMark){
						 // 已经标记类型
						 isMark = true;
						 // 改变目录类型
						 result.type = MidaRioPath.PATH_MEMORY;
					 }
				 }
				 else if(paths[i].indexOf("tmp:") >= 0) {
					 // 改变目录类型
					 result.type = MidaRioPath.PATH_TEMP;
				 }
				 else if(paths[i].indexOf("/") < 0){
					 // 如果不是"/"并且名字也不为空
					 if(paths[i].trim().compareTo("") != 0){
						 // 为空新建一个
						 if(result.path == null)
							 result.path = paths[i];
						 else
						     result.path += "/" + paths[i];
					 }
				 }
			 }
			 
			 return result;
		 }
		 
		 return result;
	 }

	 /**
	  * 获得所有Root目录
	  * @return
	  */
	 public static String[] getAllRoots(){ 
		 // 初始化容器
		 Vector<String> roots = new Vector<String>();
		 
		 // 手机则存储内存
		 {
			 // 获得上下文
			 Context context = ClientEngine.getInstance().getActivity();
			 
			 // Roots are added in this order: the internal files folder when the engine's activity
			 // is not null, then, when storage is mounted, the external root and each of its
			 // direct subfolders, then "/mnt/sdcard-ext/". Each root ends with "/".
			 if (context != null)
			 {
				 // 默认路径
				 String RootPath = context.getFilesDir().getAbsolutePath();
					
				 if (!(RootPath.substring(RootPath.length() - 1,
						RootPath.length()).equals("/"))){
					 RootPath = RootPath + "/";
				 }
				 
				 // 加入记录
				 roots.add(RootPath);
			 }
		 }
		
		 // 有内存为主 
		 if (FileUtil.externalMemoryAvailable()){
			// 默认路径
			String RootPath = android.os.Environment
					.getExternalStorageDirectory().getAbsolutePath();
			
			if (!(RootPath.substring(RootPath.length() - 1,
					RootPath.length()).equals("/"))){
				RootPath = RootPath + "/";
			}
			// 加入记录
			roots.add(RootPath);
		    // 其他根目录
		    File root = new File(RootPath);
		    // 列出所有文件
		    File[] files = root.listFiles();
		    if(files != null){
		    	for(File f : files){
		    		// 如果是文件夹
		    		if(f.isDirectory()){
		    			RootPath = f.getAbsolutePath();
		    			if (!(RootPath.substring(RootPath.length() - 1,
		    					RootPath.length()).equals("/"))){
		    				RootPath = RootPath + "/";
		    			}
		    			// 加入记录
		    			roots.add(RootPath);
		    		}
		    	}
		    }
		 }
		 
		 // 子卡根目录
		 File root = new File("/mnt/sdcard-ext/");

		// Added only if it exists. When no root was found at all, the method returns null rather
		// than an empty array.
		if (root.exists())
			roots.add("/mnt/sdcard-ext/");
		
		// 初始化容器
		String[] results = null;
		// 字符串数组
		if(roots.size() > 0){
			// 初始化数值
			results = new String[roots.size()];
			// 加入容器
			roots.copyInto(results);
		}
		// 返回结果
		 return results;
	 }
	 	 
	 /**
	  * One regular file found by the listing: name is its path relative to the starting folder,
	  * and size is its length in bytes.
	  */
	 private static class filedata{
		 String name;
		 long size;
	 }
	 
		/**
		 * 
		 * @param path
		 * @param IncludeDir
		 * @param files
		 * @param dirs
		 * @param backpath
		 */
		private static void getFiles(String path, boolean IncludeDir,
				Vector<filedata> files, Vector<String> dirs, String backpath)
		{
			// With IncludeDir true, subfolders are walked recursively and their files are added
			// with relative names such as "sub/a.txt", while dirs stays empty. With IncludeDir
			// false, only the starting folder is read: its files go to files and its direct
			// subfolder names to dirs. A missing path, a non-folder or an unreadable listing adds
			// nothing.
			File f = new File(path);
			
			if( f.exists() && f.isDirectory() )
			{
				File[] list = f.listFiles();
				if( list == null )
					return;
				
				for( int i=0; i<list.length; i++ )
				{
					// rname is the full path used to recurse, and bname is the name relative to
					// the first call; backpath is null only at the top level.
					String rname = path + "/" + list[i].getName();
					String bname = backpath == null ? list[i].getName() : backpath + "/" + list[i].getName();
					if( list[i].isFile() )
					{
						filedata fileitem = new filedata();
						fileitem.name = bname;
						fileitem.size = list[i].length();
					
						files.add( fileitem );
					}
					else
					if( list[i].isDirectory() )
					{
						if( IncludeDir )
							getFiles( rname, IncludeDir, files, dirs, bname );
						else
							dirs.add( list[i].getName() );
					}
				}
			}
		}
		
		/**
		 * 获得文件
		 * @param path
		 * @param IncludeDir
		 * @return
		 */
		public static LuaTable getFiles( String path, boolean IncludeDir )
		{
			// Builds the table {file = {{name, size}, ...}, dir = {name, ...}}, whose lists are
			// 1-based Lua arrays in listing order.
			Vector<filedata> files = new Vector<filedata>();
			Vector<String> dirs = new Vector<String>();
			getFiles( path, IncludeDir, files, dirs, null );
			
			LuaTable resultdata = new LuaTableImpl();
			LuaTable fileTable = new LuaTableImpl();
			LuaTable dirdata = new LuaTableImpl();
			
			for( int i=0; i<files.size(); i++ )
			{
				filedata fitem = files.elementAt( i );
				
				LuaTable fitemt = new LuaTableImpl();
				
				fitemt.rawset( 1, fitem.name );  
				// The size is cast to double because Kahlua represents Lua numbers as Double.
				fitemt.rawset( 2, (double)fitem.size );  
				
				fileTable.rawset( i + 1, fitemt );
			}
			
			for( int i=0; i<dirs.size(); i++ )
			{
				String temdir = dirs.elementAt( i );
				dirdata.rawset( i + 1, temdir );
			}
			
			resultdata.rawset("file", fileTable);
			resultdata.rawset("dir", dirdata);
			
			return resultdata;
		}
}
