/*
 * Loads localized message bundles and looks up messages by key. A process-wide current bundle is
 * kept in static fields; loadMessage sets it and the short getMessage overloads read it. Keys are
 * lowercased with hyphens in place of spaces, and a missing message falls back to the key or to
 * the token text. replaceAllToken replaces tagged tokens in text with their messages, and the file
 * and folder variants rewrite files in place. Bundles are loaded through MyClassLoader, which
 * resolves resource names as file paths.
 */
package com.selvolor.dbengine.util;

import com.selvolor.dbengine.controller.Manager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.ResourceBundle;

public class ResourceMessage
{
     private static ResourceBundle m_Messages = null;
     private static String m_sLocale = null;
     private static Locale m_currentLocale = null;

   public static void loadMessage(String sLocale, String sFolder)
   {
       // The locale string, "language,region" such as "en,US", is compared ignoring case with the
       // last one loaded; a matching call does nothing, even when sFolder differs.
       if ( !sLocale.equalsIgnoreCase(m_sLocale) )
       {
             m_sLocale = sLocale;
             String arLocale[] = sLocale.split(",");
             m_Messages = null;
   	      // The string has to contain a comma; without one, arLocale[1] throws
   	      // ArrayIndexOutOfBoundsException.
   	      loadMessage(arLocale[0], arLocale[1], sFolder);
       }
   }
   public static void loadMessage(String sLanguage, String sRegion, String sFolder)
   {
       m_currentLocale = new Locale(sLanguage, sRegion);
       m_Messages = ResourceBundle.getBundle(sFolder, m_currentLocale, new MyClassLoader());

  }
  public static Locale getCurrentLocale()
  {
	    return m_currentLocale;
  }
  public static String getMessage(String sKey, boolean bEncoded, String sLanguage, String sRegion, String sFolder)
  {
        Locale currentLocale = new Locale(sLanguage, sRegion);
        // Loads a fresh bundle on every call and leaves the shared current bundle untouched.
        ResourceBundle messages = ResourceBundle.getBundle(sFolder, currentLocale, new MyClassLoader());
        return getMessage(messages, sKey, bEncoded);
   }
  public static String getMessage(String sKey)
  {
	    if (sKey != null )  {
	    	// For example, "Save File" is looked up as "save-file"; if that key is missing, or no
	    	// bundle has been loaded yet, the original "Save File" is returned.
	    	String sValue = getMessage( sKey.replaceAll(" ", "-").toLowerCase(), false);
	        if ( sValue != null)
	        	return sValue;
	    }
		return sKey;
  }
  public static String getMessage(String sKey, boolean bEncoded)
  {
	    return getMessage(m_Messages, sKey, bEncoded);
	  }
  public static String getMessage(ResourceBundle messages, String sKey, boolean bEncoded)
  {
      try{
        // Any lookup failure, including a missing key or a null bundle, is caught below and gives
        // null.
        String sValue = messages.getString(sKey);	  
        if ( bEncoded == false || sValue == null) 
           return sValue;
        else  {
            // Takes the value's ISO-8859-1 bytes and decodes them again with the platform default
            // charset.
            return new String(sValue.getBytes("iso-8859-1")); 
        }
      }
      catch (Exception ex) {
      }
      return null;
  }
  public static String replaceAllToken(String sSource, String sTagName, boolean bEncoded)
  {
      if ( sSource == null || sSource.length() == 0)
    	  return null;  	 
      String sFrontTag = "<" + sTagName + ">";
      String sEndTag   = "</" + sTagName + ">";  
      int  nStart = sSource.indexOf(sFrontTag, 0);
      if ( nStart < 0)
    	  return sSource;
      StringBuffer sbTarget = new StringBuffer();
      int nBegin = 0;
      // In "a<UW>Save File</UW>b" with tag UW, the opening tag is at 1 and the closing tag at 14,
      // so the token is "Save File". The result is "a", then the message for "save-file" (or the
      // token itself), then "b".
      int nEnd  = sSource.indexOf(sEndTag, nStart + sFrontTag.length());
      if ( nEnd < 0 )  {
    	  // When the closing tag is missing, the next opening tag marks the end of the token.
    	  nEnd = sSource.indexOf(sFrontTag, nStart + sFrontTag.length()); 
      }
      while ( nEnd > 0 )  {
    	  sbTarget.append(sSource.substring(nBegin, nStart));
           String sToken = sSource.substring(nStart + sFrontTag.length(), nEnd);
           // An empty token between the tags adds nothing to the result.
           if ( sToken != null && sToken.length() > 0 )  {    		   
  	          String sValue = getMessage( sToken.replaceAll(" ", "-").toLowerCase(), bEncoded);
               if ( sValue != null)  {
            	   sbTarget.append(sValue);
               }
               else  {
            	   sbTarget.append(sToken);
               }
           }
           nBegin = nEnd + sEndTag.length();
           nStart = sSource.indexOf(sFrontTag, nBegin);
           if ( nStart > 0 )  {
               nEnd  = sSource.indexOf(sEndTag, nStart + sFrontTag.length());
              if ( nEnd < 0 )  {
            	  nEnd = sSource.indexOf(sFrontTag, nStart + sFrontTag.length());
              }
           }
           else
        	   nEnd = -1;
        } 
        // Text after the last handled token is copied unchanged.
        sbTarget.append(sSource.substring(nBegin));
        return sbTarget.toString();
  }
  public static boolean replaceAllTokenByFile(String sFilename, String sTagName, boolean bEncoded)
  {
      String sContent = Utilities.loadTextFile(sFilename);
      String sFrontTag = "<" + sTagName + ">";
      String sEndTag   = "</" + sTagName + ">"; 
	  // A file lacking either tag is not rewritten, and the method returns false.
	  if ( sContent.indexOf(sFrontTag) == -1 || sContent.indexOf(sEndTag) == -1 )
		  return false;
	  String sTarget = replaceAllToken(sContent, sTagName, bEncoded);
		try {
			OutputStream fout = new FileOutputStream(sFilename);
			// The result overwrites the source file, encoded as ISO-8859-1.
			fout.write(sTarget.getBytes("iso-8859-1"));
			fout.close();
			System.out.println("--------- " + sFilename + " is replaced successfully.---------");
			return true;
			 
		 } catch (Exception e) {
	    	      e.printStackTrace();
	    	      System.out.println("Filename = " + sFilename);
		 }
		return false;
  }
  public static boolean replaceAllTokenByFolder(String sFolderFilter, String sTagName, boolean bEncoded)
  {
     String[] arFile = Utilities.getFileArray(sFolderFilter);
     for ( int i=0; arFile != null && i<arFile.length; i++ )  {
    	 replaceAllTokenByFile(arFile[i], sTagName, bEncoded);
     }
     // Returns true whatever the result for each file was.
     return true;
  }
  public static class MyClassLoader extends ClassLoader {

     /**
      * The resource name is taken as a file path, relative to the working directory unless it is
      * absolute.
      */
     protected URL findResource(String name) {
       File f = new File(name);
       try {
         return f.toURL();
       } catch (MalformedURLException e) {
         e.printStackTrace();
         return super.findResource(name);
       }
     }

  }
  public static void main(String args[])
  {
	  Manager.getInstance2();
	  // args[0] is the folder filter; each file it matches has its <UW> tokens replaced in place.
	  replaceAllTokenByFolder(args[0], "UW", false);
  }
}
