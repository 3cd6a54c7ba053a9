package com.selvolor.dbengine.internet;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

/**
 * FTP client for the backup and restore jobs, over commons-net. Transfers are binary and passive.
 */
public class SunFtpWrapper
{
	private FTPClient m_ftp = new FTPClient();

	public SunFtpWrapper()
	{
	}

	/**
	 * Connects and logs in, then changes to sFolder when it is given.
	 *
	 * @param sIpPort		"host" or "host:port"; the port defaults to 21.
	 * @param sUserInfo		"user:password"; null logs in as anonymous.
	 * @param sFolder		The remote working folder, or null.
	 * @return true when all steps succeed.
	 */
	public boolean loginServer(String sIpPort, String sUserInfo, String sFolder)
	{
		if (sIpPort == null)
			return false;

		if (sUserInfo == null)
			sUserInfo = "anonymous:";
		int nIndex = sUserInfo.indexOf(':');
		String sUser = nIndex == -1 ? sUserInfo : sUserInfo.substring(0, nIndex);
		String sPassword = nIndex == -1 ? "" : sUserInfo.substring(nIndex + 1);

		try
		{
			nIndex = sIpPort.indexOf(':');
			if (nIndex == -1)
				m_ftp.connect(sIpPort);
			else
				m_ftp.connect(sIpPort.substring(0, nIndex), Integer.parseInt(sIpPort.substring(nIndex + 1).trim()));
			if (!FTPReply.isPositiveCompletion(m_ftp.getReplyCode()) || !m_ftp.login(sUser, sPassword))
			{
				logout();
				return false;
			}
			m_ftp.setFileType(FTP.BINARY_FILE_TYPE);
			m_ftp.enterLocalPassiveMode();
			if (sFolder != null && !m_ftp.changeWorkingDirectory(sFolder))
			{
				logout();
				return false;
			}
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			logout();
			return false;
		}
	}

	public boolean upload(String sLocalFile, String sRemoteName)
	{
		try
		{
			InputStream in = new FileInputStream(sLocalFile);
			try
			{
				return m_ftp.storeFile(sRemoteName, in);
			}
			finally
			{
				in.close();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

	public boolean download(String sLocalFile, String sRemoteName)
	{
		try
		{
			OutputStream out = new FileOutputStream(sLocalFile);
			try
			{
				return m_ftp.retrieveFile(sRemoteName, out);
			}
			finally
			{
				out.close();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * The bare names of the files in the working folder; empty, never null, on failure.
	 */
	public List<String> getFiles()
	{
		List<String> ltFiles = new ArrayList<String>();
		try
		{
			FTPFile[] arFile = m_ftp.listFiles();
			for (int i = 0; arFile != null && i < arFile.length; i++)
			{
				if (arFile[i] != null && arFile[i].isFile())
					ltFiles.add(arFile[i].getName());
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return ltFiles;
	}

	public boolean removeFile(String sRemoteName)
	{
		try
		{
			return m_ftp.deleteFile(sRemoteName);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Safe to call when not connected.
	 */
	public void logout()
	{
		if (!m_ftp.isConnected())
			return;
		try
		{
			m_ftp.logout();
		}
		catch (Exception e)
		{
		}
		try
		{
			m_ftp.disconnect();
		}
		catch (Exception e)
		{
		}
	}
}
