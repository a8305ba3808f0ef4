/*
 * Backs up and logs the files a hotfix will touch, run as an installer custom action. install
 * builds a map from instance names to root directories, then for each name in the comma-separated
 * instance list it moves current update files and listed deletions into a fresh backup folder,
 * copies files the distribution will overwrite, and writes Removed, Modified or Added lines to a
 * per-instance log. For the cfusion instance it reads neo-solr.xml to find an external Jetty home,
 * stores it in $JETTY_PATH$, and skips Solr files when the installed Solr is newer. On macOS the
 * uninstall folders are then restricted with chmod, and an optional API Manager pass repeats the
 * backup-and-log steps for its own tree.
 */
package com.adobe.utils;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.CustomError;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Every variable lookup goes through installerProxy, a static field from the base class that the
 * static listing helper also reads; uninstall does nothing.
 */
public class Logger extends CustomCodeAction 
{ 
	/**
	 * Recursively walk a directory tree and return a List of all
	 * Files found; the List is sorted using File.compareTo.
	 *
	 * @param aStartingDir is a valid directory, which can be read.
	 */
	public static List<File> getFileListing( File aStartingDir )
			    throws FileNotFoundException {
			    // Validation runs before any recursion, so a missing start directory fails with
			    // FileNotFoundException and a null, non-directory or unreadable one with
			    // IllegalArgumentException.
			    validateDirectory(aStartingDir);
			    List<File> result = getFileListingNoSort(aStartingDir);
			    // Sorting by abstract pathname makes the order independent of listFiles, whose
			    // order is unspecified.
			    Collections.sort(result);
			    return result;
	  }

	/**
	 * Depth-first listing: each entry is added before it is descended into, so directories appear
	 * in the result as well as their contents.
	 */
	private static List<File> getFileListingNoSort( File aStartingDir )
				     throws FileNotFoundException {
			    List<File> result = new ArrayList<File>();
		        // Lowercased so the substring checks on the OS name, here and in install, ignore
		        // case.
		        String osName = System.getProperty("os.name").toLowerCase();
			    FileFilter filter = null;
			    File[] filesAndDirs = null;	
			        // On SunOS or Solaris, entries ending with this suffix are deleted before
			        // listing, at every level of the recursion, so calling getFileListing there
			        // changes the tree and the deleted entries never appear in the result.
			        String suffixesToExclude = installerProxy.substitute("$DO_NOT_INSTALL_FILELIST_SUFFIX$");
			        if(suffixesToExclude != null && !suffixesToExclude.equals("") && osName != null && 
			        		(osName.contains("sunos") || osName.contains("solaris")) )
				     {
			        	// deleteQuietly removes directories with their contents and ignores
			        	// failures.
			        	filter  = FileFilterUtils.suffixFileFilter(suffixesToExclude);
			        	filesAndDirs = aStartingDir.listFiles(filter);
			        	for(int i=0; i < filesAndDirs.length; i++) { 
			        		 FileUtils.deleteQuietly(filesAndDirs[i]); }
				     }
			        // Listed again after the deletions so the removed entries are not returned.
			        filesAndDirs = aStartingDir.listFiles();
			        List<File> filesDirs = Arrays.asList(filesAndDirs);					    
					    for(File file : filesDirs)
					    {	
					     	result.add(file);
						    // Anything that is not a regular file is treated as a directory and
						    // listed recursively.
						    if ( ! file.isFile() )
						    {
						      //must be a directory
						      //recursive call!		      
						      List<File> deeperList = getFileListingNoSort(file);
						      result.addAll(deeperList);
						    }
						    
					    }				    
		 
		    return result;
	 }
	 /**
	  * Checks run in the order null, existence, kind, readability; only the missing case throws
	  * the checked FileNotFoundException.
	  */
	 private static void validateDirectory ( File aDirectory )
		throws FileNotFoundException
	 {
		 if (aDirectory == null) {
		      throw new IllegalArgumentException("Directory should not be null.");
		    }
		    if (!aDirectory.exists()) {
		      throw new FileNotFoundException("Directory does not exist: " + aDirectory);
		    }
		    if (!aDirectory.isDirectory()) {
		      throw new IllegalArgumentException("Is not a directory: " + aDirectory);
		    }
		    if (!aDirectory.canRead()) {
		      throw new IllegalArgumentException("Directory cannot be read: " + aDirectory);
		    }
	}
			  
	public String getInstallStatusMessage()
		{
	        return null;
		}
		
		public String getUninstallStatusMessage()
		{
	        return null;
		}
		
		/**
		 * The install function is called when the install is ready to run this action.
		 * The work is done through the shared installerProxy.
		 * @param proxy The access point for installation information
		 * @throws InstallException Exceptions will cause an error during installation.
		 */
		public void install(InstallerProxy proxy)
			throws InstallException
		{
		    // Maps instance name to instance root directory; filled by exactly one of the two
		    // branches below.
		    Map instMap = null;
		    	String osName = System.getProperty("os.name").toLowerCase();
			        String installerType = installerProxy.substitute("$INSTALLER_TYPE_1$");
			        String j2eeConst = installerProxy.substitute("$J2EE_CONST$");
			        String cfInstRoot = installerProxy.substitute("$CF_INSTANCE_ROOT$");
			        String defaultInstName = installerProxy.substitute("$CF_DEF_INST_NAME$");
		                // Becomes true on the first Solr skip, so the skip message is logged once
		                // per install call however many instances and files hit it.
		                Boolean isSolrUpdated = false;

				      // When the installer type equals the J2EE constant only the default instance
				      // is known, mapped to $CF_INSTANCE_ROOT$; otherwise the map is read from the
				      // server instance XML.
				      if(j2eeConst.equals(installerType))
					{
					  instMap =  new HashMap();
					  instMap.put(defaultInstName, cfInstRoot);
					}
				    else
					{
			            String servInstXML = installerProxy.substitute("$SERVER_INST_XML$");
					  instMap = InstanceList.getInst(servInstXML);
					}
				    String distPath = installerProxy.substitute("$INSTALLER_DATA_DIR$");
				    String instList = installerProxy.substitute("$INSTANCE_LIST$");
			
	      // Each listed name must be a key of instMap, because its root is used as the replacement
	      // string in the rewrites below.
	      StringTokenizer instTokens = new StringTokenizer(instList, ",");
	      while (instTokens.hasMoreTokens()) 
	      {
	            String instanceName = instTokens.nextToken();
	            String currentInstRoot  = (String)instMap.get(instanceName);

	             // Resolved again on every pass because the default root is then swapped for this
	             // instance's root; with cfInstRoot /r/a and current root /r/b, /r/a/lib/updates
	             // becomes /r/b/lib/updates. The webroot and cfsetup paths are not rewritten, so
	             // all instances share them.
	             String destUpdatesHotFix = installerProxy.substitute("$UPDATES_HOTFIX$");
		    	          String destDocrootHotFix = installerProxy.substitute("$DOC_ROOT$");
		    	          String destLibHotFix = installerProxy.substitute("$LIB_HOTFIX$");
				  String destCfSetupHotFix = installerProxy.substitute("$CFSETUP_HOTFIX$");
		          String hotfixFile = installerProxy.substitute("$INSTALL_LOG_FILE$");
		          String hotfixBackUpDirS = installerProxy.substitute("$USER_MAGIC_FOLDER_5$");
				  String hotfixWebRootBackUpDirS = installerProxy.substitute("$WEBROOT_BACKUP_DIR$");
				  String hotfixCfsetupBackUpDirS = installerProxy.substitute("$CFSETUP_BACKUP_DIR$");
	
		          destUpdatesHotFix = destUpdatesHotFix.replace(cfInstRoot, currentInstRoot);
		          destDocrootHotFix = destDocrootHotFix.replace(cfInstRoot, currentInstRoot);
		          destLibHotFix = destLibHotFix.replace(cfInstRoot, currentInstRoot);
		          hotfixBackUpDirS = hotfixBackUpDirS.replace(cfInstRoot, currentInstRoot);
		          hotfixFile = hotfixFile.replace(cfInstRoot, currentInstRoot);
		          
		          FileWriter filewrite = null;
		          try{
		        	// The instance backup folder is deleted and recreated, so its exists checks
		        	// below only stop duplicates within this run.
		        	File hotfixBackupDirF = new File(hotfixBackUpDirS);
		        	CopyUtils.deleteDir(hotfixBackUpDirS, installerProxy);
		        	FileUtils.forceMkdir(hotfixBackupDirF);
		        	File startingDirectory= new File(distPath);
		    		// The distribution is listed before anything is moved; directories are in the
		    		// list and are filtered out by isFile later.
		    		List<File> files = getFileListing(startingDirectory);
		    		File hotfixLog = new File(hotfixFile);
		    		// A new FileWriter truncates the log, so each instance's log holds only this
		    		// run.
		    		filewrite = new FileWriter(hotfixLog);
		    		File updatesDirectory = new File(destUpdatesHotFix);
		    		// A missing updates directory throws FileNotFoundException here, which ends
		    		// the whole install call as an InstallException.
		    		List<File> updatesFiles = getFileListing(updatesDirectory);
		    		for (File file : updatesFiles)
		    		{
		    			if(file.isFile())
		    			{
		    				String filePath = file.toString();
		    				// The backup path mirrors the instance layout by swapping root for
		    				// backup dir: /r/b/lib/updates/x.jar becomes
		    				// <backup>/lib/updates/x.jar. Files are moved, so the updates tree is
		    				// left holding only directories.
		    				String curntUpdatesBackupFilePath = filePath.replace(currentInstRoot, hotfixBackUpDirS);
		    				if(!new File(curntUpdatesBackupFilePath).exists())
							{
							  CopyUtils.moveFileToNewFilePath(filePath,curntUpdatesBackupFilePath,installerProxy);
							  filewrite.write("Removed:\t"+filePath+"\r\n");
							}
		    			}
		    		}

				  // Comma-separated paths relative to the instance root; each is appended directly
				  // to the root, so tokens need a leading separator.
				  String filesForDelList = installerProxy.substitute("$DELETE_FILES_LIB$");
		       StringTokenizer filesForDel = new StringTokenizer(filesForDelList, ",");

			String jettyPathServerConfigured = "";
				    			// Only the cfusion instance looks for an external Jetty home, read
				    			// from neo-solr.xml.
				    			if(instanceName.equalsIgnoreCase("cfusion")) {
					    		String neoSolrXmlPath = currentInstRoot+"/lib/neo-solr.xml";
									   try {

									File fXmlFile = new File(neoSolrXmlPath);
									DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
									// do not resolve external entities or DTDs
									dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
									dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
									dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
									dbFactory.setExpandEntityReferences(false);
									DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
									Document doc = dBuilder.parse(fXmlFile);

									// Normalizing merges adjacent text nodes, so getTextContent
									// returns each value whole.
									doc.getDocumentElement().normalize();

									// The first string element whose text contains multicore and
									// whose parent directory exists sets the Jetty path; text
									// /srv/jetty/multicore gives /srv/jetty. It is also published
									// as $JETTY_PATH$ for fixMacUninstallPermissions.
									NodeList nList = doc.getElementsByTagName("string");
									if(nList.getLength() >= 1) {
					    			for (int temp = 0; temp < nList.getLength(); temp++) {

											Node nNode = nList.item(temp);
											String nodeContent = nNode.getTextContent();
											if(nodeContent!= null && nodeContent.contains("multicore")) {	
												 jettyPathServerConfigured = new File(nodeContent).getParent();
												 if(jettyPathServerConfigured != null && jettyPathServerConfigured.length()> 0 && new File(jettyPathServerConfigured).exists()) {
												 installerProxy.setVariable("$JETTY_PATH$",jettyPathServerConfigured);
												break;
												 } else {
												jettyPathServerConfigured = "";
												}
											} 
					    				}
								}
									} catch (Exception e) 
									{
										// Any parse or file error leaves jettyPathServerConfigured
										// empty, so the Jetty handling below behaves as if no
										// external Jetty were configured.
										e.printStackTrace();
					  			}
				    			}

				  while (filesForDel.hasMoreTokens())
		        	{
		          String fileForDelToken = filesForDel.nextToken();
		          String filePath = currentInstRoot + fileForDelToken;
							// Both paths start equal; only filePath may be redirected to the
							// external Jetty, while the backup path is always taken from the
							// instance-relative one to keep the instance layout.
							String filePathInstance = currentInstRoot + fileForDelToken;
							
				    		if(instanceName.equalsIgnoreCase("cfusion") && (filePath.contains("\\jetty\\") || filePath.contains("/jetty/") )) {
				    			if(jettyPathServerConfigured != null && jettyPathServerConfigured.length()> 0 && new File(jettyPathServerConfigured).exists()) {
				    			filePath = filePath.replace(currentInstRoot+"/jetty",jettyPathServerConfigured);
								}
				    		}
		
			   // Logged whenever the target exists, even when the move below is skipped because a
			   // backup already exists.
			   if(new File(filePath).exists())
			    {
			      filewrite.write("Removed:\t"+filePath+"\r\n");
			     }
			   	String curntUpdatesBackupFilePath = filePathInstance.replace(currentInstRoot, hotfixBackUpDirS);
		          // Moved only when no backup exists yet, and .dll paths only on Windows; anything
		          // that is not a regular file goes through moveFilesToFolder.
		          if(!new File(curntUpdatesBackupFilePath).exists() && (!filePath.endsWith(".dll")||osName.contains("windows")))
		          {
			    if (new File(filePath).isFile()) {
				  CopyUtils.moveFileToNewFilePath(filePath,curntUpdatesBackupFilePath,installerProxy);
				}else {
				  CopyUtils.moveFilesToFolder(filePath,curntUpdatesBackupFilePath,installerProxy);
			     }
		     	  }
		    }
			

				  // Webroot deletions are relative to the docroot and backed up under the webroot
				  // backup folder, which is not cleared here; unlike the lib list, they are logged
				  // only when actually moved.
				  String webFilesFordelList = installerProxy.substitute("$DELETE_FILES_WROOT$");
		        StringTokenizer webFilesForDel = new StringTokenizer(webFilesFordelList, ",");
		        while (webFilesForDel.hasMoreTokens()){
		          String filePath = destDocrootHotFix + webFilesForDel.nextToken();
		          String curntUpdatesBackupFilePath = filePath.replace(destDocrootHotFix, hotfixWebRootBackUpDirS);
		          if(!new File(curntUpdatesBackupFilePath).exists())
		          {
			         CopyUtils.moveFileToNewFilePath(filePath,curntUpdatesBackupFilePath,installerProxy);
		    	   filewrite.write("Removed:\t"+filePath+"\r\n");
		     	   } 
		        }
		  
				  // Webroot directories are moved and logged without any existence check.
				  String webDirsForDelList = installerProxy.substitute("$DELETE_DIRS_WROOT$");
		         	StringTokenizer webDirsForDel = new StringTokenizer(webDirsForDelList, ",");
		  		
		        while (webDirsForDel.hasMoreTokens()){
		          String filePath = destDocrootHotFix + webDirsForDel.nextToken();
		          String curntUpdatesBackupFilePath = filePath.replace(destDocrootHotFix, hotfixWebRootBackUpDirS);
		          CopyUtils.moveFilesToFolder(filePath,curntUpdatesBackupFilePath,installerProxy);
		          filewrite.write("Removed:\t"+filePath+"\r\n");
		        }


	       // Each distribution file is mapped to its destination by the first matching branch,
	       // then backed up unless excluded, then logged as Modified if the destination exists or
	       // Added otherwise.
	       Boolean doNotBackup = false;	
		   for (File file : files)
			{
				doNotBackup = false;
			   if(file.isFile())
				{
				 String filePath = file.toString();
				 // Branch order decides the mapping: a path containing updates but not CFIDE goes
				 // to the updates folder even if it also contains cfusion. Each mapping replaces
				 // the distribution prefix with the destination prefix.
				 if(filePath.contains("updates") && !filePath.contains("CFIDE") )
				 {
				  filePath = filePath.replace(installerProxy.substitute("$UPDATES_DATA_DIR$"),destUpdatesHotFix);
				 }
				 else if(filePath.contains("cfusion"))
				 {
					filePath = filePath.replace(installerProxy.substitute("$CFUSION_DATA_DIR$"),destLibHotFix);
				 }
					else if(filePath.contains("config"+File.separatorChar+"cfsetup")){
						// cfsetup files are mapped only for the default instance; for others
						// filePath keeps its distribution form.
						if(instanceName.equals(defaultInstName)) {
					filePath = filePath.replace(installerProxy.substitute("$CFSETUP_DATA_DIR$"),destCfSetupHotFix);
					// cfsetup and wwwroot files are copied into their own backup folders, separate
					// from the instance backup.
					String cfSetupBackupPath = filePath.replace(destCfSetupHotFix,hotfixCfsetupBackUpDirS);
			          if(!new File(cfSetupBackupPath).exists())
			          {
			         	CopyUtils.copyFile(filePath, cfSetupBackupPath, installerProxy);
			       	}
						}
				}
				else if(filePath.contains("wwwroot")){
					String distDataDir = installerProxy.substitute("$DOC_DATA_DIR$");
					filePath = filePath.replace(distDataDir,destDocrootHotFix);
					String wwwrootBackupPath = filePath.replace(destDocrootHotFix,hotfixWebRootBackUpDirS);
					if(!new File(wwwrootBackupPath).exists())
					{
					CopyUtils.copyFile(filePath, wwwrootBackupPath, installerProxy);
					}
				}
  
					   // If filePath does not contain the instance root, as for an unmapped
					   // cfsetup file, this leaves it unchanged and the contentEquals check below
					   // skips the copy.
					   String curntBackupFilePath = filePath.replace(currentInstRoot, hotfixBackUpDirS);

					   if(instanceName.equalsIgnoreCase("cfusion") && (filePath.contains("\\jetty\\") || filePath.contains("/jetty/") )) {
				 if(instanceName.equalsIgnoreCase("cfusion") && jettyPathServerConfigured != null && jettyPathServerConfigured.length()> 0 && new File(jettyPathServerConfigured).exists()) {
			       	// solr.war, solr.xml and the template schema.xml are compared by the solr-core
			       	// version inside the installed war and the shipped war.
			       	if(filePath.contains("webapps"+File.separator+"solr.war") || filePath.contains("solr"+File.separator+"solr.xml") || filePath.contains("template"+File.separator+"conf"+File.separator+"schema.xml")) {
			       		String SolrInstalledVersion = 	getSolrWarVersion(jettyPathServerConfigured + File.separator + "webapps"+File.separator+"solr.war");
						String SolrHFVersion = 	getSolrWarVersion(installerProxy.substitute("$CFUSION_DATA_DIR$")+File.separator + "jetty" + File.separator + "webapps"+File.separator+"solr.war");
						// Skipped only when the installed version is strictly higher; equal
						// versions are backed up and logged as usual.
						if(versionCompare(SolrInstalledVersion,SolrHFVersion) > 0) {
							 if(isSolrUpdated == false) {
						        isSolrUpdated = true;
                 logMessage("New Solr Version detected.","Skipping Solr update.",installerProxy);
					}
							doNotBackup = true;
						}
							}
							
							// An existing jetty-ipaccess.xml in the external Jetty is kept and not
							// backed up.
							if(filePath.contains("etc" + File.separator+ "jetty-ipaccess.xml")) {
								String ipAccessInstalledFilePath  = filePath.replace(currentInstRoot + File.separator + "jetty",jettyPathServerConfigured);
									if(new File(ipAccessInstalledFilePath).exists()) {
										doNotBackup = true;
							}
						}
							
				} else {
					    	// Without a usable external Jetty every Jetty file is excluded.
					    	doNotBackup = true;
					    }
							if(doNotBackup) {
							// Excluded Jetty files are deleted from the distribution copy by
							// mapping the lib destination back to $CFUSION_DATA_DIR$; kept ones
							// are redirected to the external Jetty.
							filePath = filePath.replace(destLibHotFix,installerProxy.substitute("$CFUSION_DATA_DIR$"));
							CopyUtils.deleteFile(filePath,installerProxy);
							} else {
							filePath = filePath.replace(currentInstRoot + File.separator + "jetty",jettyPathServerConfigured);
							}

							// When no external Jetty was found, the distribution's whole jetty
							// folder is deleted.
							if(jettyPathServerConfigured == "") {
								String jettyPathOnHotfix = installerProxy.substitute("$CFUSION_DATA_DIR$") + File.separator+"jetty";
								CopyUtils.deleteDir(jettyPathOnHotfix,installerProxy);
							}
						 
							}
							// cfinstall.jar is never backed up; it is still logged as Modified
							// when the destination exists.
							if(filePath.contains("cfinstall.jar")) {
								doNotBackup = true;
							}
							
							// An already installed serialfilter.txt is kept: it is not backed up
							// and the distribution copy is deleted.
							if(filePath.contains("serialfilter.txt") && new File(filePath).exists()) {
								doNotBackup = true;
								String distFilePath = filePath.replace(destLibHotFix,installerProxy.substitute("$CFUSION_DATA_DIR$"));
								CopyUtils.deleteFile(distFilePath,installerProxy);
							}

							// Copies only when the backup path differs from the destination, no
							// backup exists yet and the file is not excluded.
							if(!filePath.contentEquals(curntBackupFilePath) && !new File(curntBackupFilePath).exists() && !doNotBackup)
					    	{
								CopyUtils.copyFile(filePath,curntBackupFilePath,installerProxy);
							
							 }
							// Excluded files are logged as Modified when present but never as
							// Added.
							if(new File(filePath).exists())
					      {
						      filewrite.write("Modified:\t"+filePath+"\r\n");
				      }
					    else if(!doNotBackup)
					    {
				          filewrite.write("Added:\t"+filePath+"\r\n");
				      }
				   }
				
			   }//end Files for loop
	      
		    		// Closed here on success; the finally block closes the writer on error paths,
		    		// and closeQuietly ignores a second close.
		    		filewrite.flush();
				filewrite.close();
				
	                
	          }catch(FileNotFoundException e)
	            {
	              // Any I/O failure ends the install call for all remaining instances, keeping
	              // only the exception message.
	              throw new InstallException(e.getMessage());
	            } catch (IOException e) {
					throw new InstallException(e.getMessage());
				} finally {
					IOUtils.closeQuietly(filewrite);
				}

        } // ending instance level while loop here
	      
	      
		 //Restricting the uninstall permissions on macOS
	      if (osName!=null && osName.contains("mac")) 
	      {
	          // Runs once after the instance loop so it can read the $JETTY_PATH$ value set there.
	          fixMacUninstallPermissions(instMap, cfInstRoot, defaultInstName, instList);
	      }
			
		//API Manager Install Files 
		if(installerProxy.substitute("$HOTFIX_APIMANAGER$").equals("true") && installerProxy.substitute("$APIMANAGER_EXISTS$").equals("true"))
		{
			FileWriter apifilewrite = null;
			try 
			{
				String apiManagerInstHomePath 		= installerProxy.substitute("$APIMANAGER_PATH$");
		   	 	// Canonical roots make the paths returned by listing these directories start with
		   	 	// exactly these strings, so the replace calls below match.
		   	 	apiManagerInstHomePath				= new File(apiManagerInstHomePath).getCanonicalPath();
		   		String apiManagerBackUpPathHome     = installerProxy.substitute("$APIMANAGER_BACKUP_PATH$");
		   	 	apiManagerBackUpPathHome			= new File(apiManagerBackUpPathHome).getCanonicalPath();
		   	 	
		   	 	String apiManagerInstFilesSrcPath   = installerProxy.substitute("$APIMANAGER_DATA_DIR$");
		   	 	apiManagerInstFilesSrcPath			= new File(apiManagerInstFilesSrcPath).getCanonicalPath();
		   	 	
		   	 	// The log is created inside the backup folder, after that folder has been cleared
		   	 	// and recreated.
		   	 	String logFile 						= apiManagerBackUpPathHome+"/hotfix_filelist.log";
		   	 	String apimanagerUpdatesPath		= apiManagerInstHomePath+"/lib/updates";
		   	 	
				/*Creating Backup Directory for API Manager	 */   	 	
			   	 File apiMgrBackupPathHomeF = new File(apiManagerBackUpPathHome);
			   	  if(apiMgrBackupPathHomeF.exists())
			   	  {
			   		 CopyUtils.deleteDir(apiManagerBackUpPathHome,installerProxy);
			   	  }
			   	  apiMgrBackupPathHomeF.mkdirs();
			   	 
			   	 /*Writing filelist on hotfix_filelist.log*/ 
			   	 
			   	  	apifilewrite = new FileWriter(logFile);
			   	  	File startingDirectoryUpds= new File(apimanagerUpdatesPath);
					List<File> updateDirfiles = null;
					try {
						// Unlike the instance pass, a missing updates folder is only printed and
						// skipped.
						updateDirfiles = getFileListing(startingDirectoryUpds);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
					
					if(updateDirfiles != null)
					{
					for (File file : updateDirfiles)
					{
						 String filePath = file.toString();
						 String backup 	= filePath.replace(apiManagerInstHomePath,apiManagerBackUpPathHome);
						if(file.isFile())
						{
							// No exists check is needed because the backup folder was just
							// emptied.
							CopyUtils.moveFileToNewFilePath(filePath,backup,installerProxy);
							apifilewrite.write("Removed:\t"+filePath+"\r\n");	    						
						}
					}
					}
					
				   	File startingDirectory= new File(apiManagerInstFilesSrcPath);
					List<File> files = null;
					try {
						files = getFileListing(startingDirectory);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
					if(files != null)
					{
						for (File file : files)
						{
							String filePath = file.toString();
							if(file.isFile())
							{
								String apiInstallFilePath = filePath.replace(apiManagerInstFilesSrcPath,apiManagerInstHomePath);
								String apiMgrBackUpFilePath = apiInstallFilePath.replace(apiManagerInstHomePath, apiManagerBackUpPathHome);
								// Installed files under updates are moved to backup, others only
								// copied; the existence check runs after that step, so it sees the
								// state after backup.
								if(apiInstallFilePath.contains("updates"))
								{
									CopyUtils.moveFileToNewFilePath(apiInstallFilePath, apiMgrBackUpFilePath, installerProxy);
									if(new File(apiInstallFilePath).exists())
									{
										apifilewrite.write("Modified:\t"+apiInstallFilePath+"\r\n");
									}
									else 
									{
										apifilewrite.write("Added:\t"+apiInstallFilePath+"\r\n");
									}
								}
								else
								{
									CopyUtils.copyFile(apiInstallFilePath, apiMgrBackUpFilePath, installerProxy);
									if(new File(apiInstallFilePath).exists())
									{
										apifilewrite.write("Modified:\t"+apiInstallFilePath+"\r\n");
									}
									else 
									{
										apifilewrite.write("Added:\t"+apiInstallFilePath+"\r\n");
									}
								}
							}
						}
					}
	 			  
 		          // Relative paths appended to the API Manager home; moved and logged only when no
 		          // backup exists yet.
 		          String filesForDelListApi = installerProxy.substitute("$DELETE_FILES_LIB_APIM$");
			       StringTokenizer filesForDelApi = new StringTokenizer(filesForDelListApi, ",");

				while (filesForDelApi.hasMoreTokens())
			        {
				          String filePath = apiManagerInstHomePath +filesForDelApi.nextToken();
				          String curntUpdatesBackupFilePath = filePath.replace(apiManagerInstHomePath, apiManagerBackUpPathHome);
				          
				          if(!new File(curntUpdatesBackupFilePath).exists())
				          {
				           CopyUtils.moveFileToNewFilePath(filePath,curntUpdatesBackupFilePath,installerProxy);
				           apifilewrite.write("Removed:\t"+filePath+"\r\n");
				     	}
				   }
		   	    			       
					apifilewrite.flush();
					apifilewrite.close();
				} 
				catch (IOException e) 
				{
					// FileNotFoundException from the listings is handled earlier, so only other
					// I/O failures reach here.
					throw new InstallException(e.getMessage());
				}
				finally
				{
					IOUtils.closeQuietly(apifilewrite);
				}
			
		}
	     
	  }// end install function
		
		public void uninstall(UninstallerProxy uninstallerProxy) throws InstallException
		{
		  
		}
		
		/**
		 * Returns the version captured from the first entry named WEB-INF/lib/solr-core-<digits
		 * and dots>[-SNAPSHOT].jar, e.g. solr-core-4.10.4.jar gives 4.10.4, or null if none
		 * matches; a missing war throws IOException.
		 */
		public static String getSolrWarVersion(String solrWarPath) throws IOException{
	        ZipFile zipFile = new ZipFile(solrWarPath);
	        Enumeration<? extends ZipEntry> enumeration = zipFile.entries();
	        String version = null;
	        while (enumeration.hasMoreElements()) {
	            ZipEntry entry = enumeration.nextElement();       
	            Pattern p = Pattern.compile("WEB-INF/lib/solr-core-([\\d.]*)(?:-SNAPSHOT)?.jar");
	            Matcher m = p.matcher(entry.getName());
	              if(m.matches()){
	                  version = m.group(1);
	                  break;
	              }    
	        }
	        zipFile.close();
	        return version;
	    }
		/**
		 * Compares dotted numeric strings field by field, a missing field counting as 0, and
		 * returns 1, -1 or 0. "4.10.4" against "4.9" gives 1 because 10 > 9; "5.0" against "5"
		 * gives 0. Only digits and dots are expected.
		 */
		static int versionCompare(String v1, String v2) 
	    {
	        int vnum1 = 0, vnum2 = 0;
	        for (int i = 0, j = 0; (i < v1.length() || j < v2.length()); i++, j++) {
	            while (i < v1.length() && v1.charAt(i) != '.') {
	                vnum1 = vnum1 * 10 + (v1.charAt(i) - '0');
	                i++;
	            }
	            while (j < v2.length() && v2.charAt(j) != '.') {
	                vnum2 = vnum2 * 10 + (v2.charAt(j) - '0');
	                j++;
	            }

	            if (vnum1 > vnum2)
	                return 1;
	            if (vnum2 > vnum1)
	                return -1;
	            // Reset so each dotted field is compared on its own.
	            vnum1 = vnum2 = 0;
	        }
	        return 0;
	    }
		
		/**
		 * Writes to the installer log through the CustomError service; does nothing if the proxy
		 * is null or the service is unavailable.
		 */
		public void logMessage(String logDescription, String message,InstallerProxy installerproxy)
	    {
	       CustomError customMsg = null;
	       if (installerproxy != null )
	       {
	           customMsg = (CustomError)installerproxy.getService(CustomError.class);
	       }
	        if(customMsg != null)
	        {
	            customMsg.setLogDescription(logDescription);
	            customMsg.appendMessage(message);
	            customMsg.log();
	        }
	        
	    }
		
		/**
		 * For every listed instance with a known root, restricts the uninstall folder and its
		 * registry file; cfusion also gets its internal Jetty, the external Jetty from
		 * $JETTY_PATH$ and the jnbridge folder. An exception is printed and stops the remaining
		 * instances.
		 */
		private void fixMacUninstallPermissions(Map instMap, String cfInstRoot, String defaultInstName, String instList) 
		{
		    try 
		    {
		        StringTokenizer instTokens = new StringTokenizer(instList, ",");
		        
		        while (instTokens.hasMoreTokens()) 
		        {
		            String instanceName = instTokens.nextToken();
		            String currentInstRoot = (String) instMap.get(instanceName);
		            
		            // Names missing from the map or mapped to an empty root are skipped rather
		            // than failing.
		            if (currentInstRoot == null || currentInstRoot.isEmpty()) 
		            {
		                continue;
		            }
		            
		            // Main ColdFusion uninstall directory
		            String mainUninstallDir = currentInstRoot + "/uninstall";
		            String mainRegistryFile = mainUninstallDir + "/.com.zerog.registry.xml";
		            secureUninstallPath(mainUninstallDir, mainRegistryFile);
		            
		            // Jetty and JNBridge are only handled for the cfusion instance
		            if (instanceName.equalsIgnoreCase("cfusion")) 
		            {
		                // Internal Jetty uninstall directory
		                String jettyUninstallDir = currentInstRoot + "/jetty/uninstall";
		                String jettyRegistryFile = jettyUninstallDir + "/.com.zerog.registry.xml";
		                secureUninstallPath(jettyUninstallDir, jettyRegistryFile);
		                
		                // External Jetty uninstall directory (if configured)
		                String jettyPathServerConfigured = installerProxy.substitute("$JETTY_PATH$");
		                // Empty when install found no external Jetty, in which case this step is
		                // skipped.
		                if (jettyPathServerConfigured != null && !jettyPathServerConfigured.isEmpty()) 
		                {
		                    String externalJettyUninstallDir = jettyPathServerConfigured + "/uninstall";
		                    String externalJettyRegistryFile = externalJettyUninstallDir + "/.com.zerog.registry.xml";
		                    secureUninstallPath(externalJettyUninstallDir, externalJettyRegistryFile);
		                }
		                
		                // JNBridge uninstall directory
		                String jnbridgeUninstallDir = currentInstRoot + "/jnbridge/uninstall";
		                String jnbridgeRegistryFile = jnbridgeUninstallDir + "/.com.zerog.registry.xml";
		                secureUninstallPath(jnbridgeUninstallDir, jnbridgeRegistryFile);
		            }
		        }
		    } 
		    catch (Exception e) 
		    {
		        e.printStackTrace();
		    }
		}
		/**
		 * Sets owner-only modes, 700 on the folder and 600 on the registry file; a missing folder
		 * returns at once, and each chmod failure is ignored separately so one does not block the
		 * other.
		 */
		private void secureUninstallPath(String uninstallDir, String registryFile)
		{
		    File uninstallDirFile = new File(uninstallDir);
		    File registryFileFile = new File(registryFile);
		    
		    if (!uninstallDirFile.exists())
		    {
		        return;
		    }
		    
		    // Set directory to rwx for owner only
		    try
		    {
		        String chmodDirCmd = "chmod 700 \"" + uninstallDir + "\"";
		        Executes.exec(chmodDirCmd, true, installerProxy);
		    }
		    catch (Exception e) {}
		    
		    // Set file to rw for owner only
		    if (registryFileFile.exists())
		    {
		        try
		        {
		            String chmodFileCmd = "chmod 600 \"" + registryFile + "\"";
		            Executes.exec(chmodFileCmd, true, installerProxy);
		        }
		        catch (Exception e) {}
		    }
		}
		 
	

}
