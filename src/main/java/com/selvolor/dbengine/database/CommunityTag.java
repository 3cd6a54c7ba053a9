/*
 * Reads tags for community content, either from the comma-separated Tag column kept on each
 * content table or from the CommunityTag table, and rewrites stored Tag values. A numeric table
 * type picks the content table and its key column. getSourceTable holds that mapping, and
 * getListByName repeats it while also choosing the model class for the rows it returns.
 * getListByMostCount and getListByKeyId select Tag as Name and pass the rows through splitTags to
 * get one entry per distinct tag. The other queries filter CommunityTag by user, table type and
 * reference id, and every query runs through the getList, getIDs and updateItem helpers of
 * DBCenter.
 */
package com.selvolor.dbengine.database;

import com.selvolor.dbengine.model.CommunityBlogInfo;
import com.selvolor.dbengine.model.CommunityClubInfo;
import com.selvolor.dbengine.model.CommunityFavoriteInfo;
import com.selvolor.dbengine.model.CommunityFileInfo;
import com.selvolor.dbengine.model.CommunityMessageInfo;
import com.selvolor.dbengine.model.CommunityPageInfo;
import com.selvolor.dbengine.model.CommunityQAInfo;
import com.selvolor.dbengine.model.CommunityQuizInfo;
import com.selvolor.dbengine.model.CommunityShopInfo;
import com.selvolor.dbengine.model.CommunityTagInfo;
import com.selvolor.dbengine.model.CommunityTrackInfo;
import com.selvolor.dbengine.util.Utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommunityTag extends DBCenter{
	public static final String TABLE_NAME="CommunityTag";
	public static final String GETID="select max(TagID) from " + TABLE_NAME;
	/**
	 * Picks the source table and key column by table type: {table, key column}.
	 */
	private static String[] getSourceTable(short nTableType){
		String sTableName;
		String sKeyId;
		if(nTableType==1){
			sTableName="CommunityFavorite";
			sKeyId="FavoriteID";
		}
		else if(nTableType==2){
			sTableName="CommunityShop";
			sKeyId="ShopID";
		}
		else if(nTableType==3){
			sTableName="CommunityBlog";
			sKeyId="BlogID";
		}
		else if(nTableType==4){
			sTableName="CommunityQA";
			sKeyId="QAID";
		}
		else if(nTableType==9){
			sTableName="CommunityClub";
			sKeyId="CLUBID";
		}
		else if(nTableType==7){
			sTableName="CommunityPage";
			sKeyId="PageID";
		}
		else if(nTableType==5){
			sTableName="CommunityFile";
			sKeyId="FileID";
		}
		else if(nTableType==16){
			sTableName="CommunityQuiz";
			sKeyId="QuizID";
		}
		else if(nTableType==18){
			sTableName="CommunityTrack";
			sKeyId="TrackID";
		}
		else{
			sTableName="CommunityMessage";
			sKeyId="MessageID";
		}
		return new String[]{sTableName, sKeyId};
	}
	
	public List getListByMostCount(String sDomainName,
			int nPage,
			int nMaxPerPage,
			int nUserId,
			short nTableType,
			int nKeyId,
			int nAccessMode){
		String[] arSource=getSourceTable(nTableType);
		String sTableName=arSource[0];
		String sKeyId=arSource[1];
		
		// LENGTH(Tag)>2 leaves out rows whose Tag is empty or no longer than two characters, such
		// as ",,".
		String sSql="select UserID,"+sKeyId+" as ReferenceID,Tag as Name from " + sTableName + " where LENGTH(Tag)>2";
		String sCondition="";
		// The user condition is always set, with UserID>0 when no user is given, so sCondition is
		// never empty and the later " and " joins always have a left side.
		if(nUserId>0){
			sCondition="UserID=" + nUserId;
		}
		else{
			sCondition="UserID>0";
		}
		// Only file rows with UsageType=1 are read.
		if(nTableType==5){
			sSql+=" and UsageType=1";
		}
		String sSubCond=Utilities.getAccessModeQuery("AccessMode", nAccessMode);
		if(sSubCond.length()>0){
			if(sCondition.length()>0){sCondition+=" and ";}
			sCondition+=sSubCond;
		}
		// Club rows are not filtered by PostToID. For other types, a non-positive nKeyId keeps
		// only rows with PostToID=0, and a positive one keeps only rows posted to that id.
		if(nTableType!=9){
			if(nKeyId<=0){
				sCondition+=" and PostToID=0";
			}
			else{
				sCondition+=" and PostToID=" + nKeyId;
			}
		}
		
		if(sCondition.length()>0){sSql+=" and " + sCondition;}
		// For example, nPage 2 with nMaxPerPage 20 starts at row 40, while a non-positive page
		// size starts at row 0.
		int nStartRow=0;
		if(nMaxPerPage>0){
			nStartRow=nPage*nMaxPerPage;
		}
		// Paging counts source rows, not tags, so one page can yield more or fewer tags than
		// nMaxPerPage.
		List ltTags=getList(sDomainName, sSql, "CreateDate", "Desc", nStartRow, nMaxPerPage, false, CommunityTagInfo.class);
		
		return splitTags(ltTags, nTableType);
	}
	
	/**
	 * Splits each row's comma-separated Name into single tags, each distinct tag once.
	 */
	private static List splitTags(List ltTags, short nTableType){
		// hm is shared across all rows, so a tag already seen in an earlier row is dropped from
		// later ones, and the entry keeps the first row's UserID and ReferenceID.
		Map hm=new HashMap();
		List ltFinalTags=new ArrayList();
		for(int i=0; i<ltTags.size(); i++){
			CommunityTagInfo tagInfo=(CommunityTagInfo)ltTags.get(i);
			// For ",java,sql,java," split gives "", "java", "sql", "java", because trailing empty
			// strings are dropped. The empty piece and the second java are skipped, so two tags
			// result.
			String[] arTag=tagInfo.Name.split(","); 
			for(int j=0; j<arTag.length; j++){
				if(arTag[j]!=null && arTag[j].length()>0 && hm.get(arTag[j])==null){
					hm.put(arTag[j], "1");
					CommunityTagInfo newInfo=CommunityTagInfo.getInstance(true);
					newInfo.TableType=nTableType;
					newInfo.Name=arTag[j];
					newInfo.UserID=tagInfo.UserID;
					newInfo.ReferenceID=tagInfo.ReferenceID;
					ltFinalTags.add(newInfo);
				}
			}
		}
		
		return ltFinalTags;
	}
	
	public List getListByName(String sDomainName,
			int nPage,
			int nMaxPerPage,
			String sName,
			int nUserId,
			short nTableType,
			int nAccessMode,
			int nClubId,
			int nViewerId){
		String sTableName;
		String sKeyId;
		Class c;
		if(nTableType==1){
			sTableName="CommunityFavorite";
			sKeyId="FavoriteID";
			c=CommunityFavoriteInfo.class;
		}
		else if(nTableType==2){
			sTableName="CommunityShop";
			sKeyId="ShopID";
			c=CommunityShopInfo.class;
		}
		else if(nTableType==3){
			sTableName="CommunityBlog";
			sKeyId="BlogID";
			c=CommunityBlogInfo.class;
		}
		else if(nTableType==4){
			sTableName="CommunityQA";
			sKeyId="QAID";
			c=CommunityQAInfo.class;
		}
		else if(nTableType==9){
			sTableName="CommunityClub";
			sKeyId="CLUBID";
			c=CommunityClubInfo.class;
		}
		else if(nTableType==7){
			sTableName="CommunityPage";
			sKeyId="PageID";
			c=CommunityPageInfo.class;
		}
		else if(nTableType==5){
			sTableName="CommunityFile";
			sKeyId="FileID";
			c=CommunityFileInfo.class;
		}
		else if(nTableType==16){
			sTableName="CommunityQuiz";
			sKeyId="QuizID";
			c=CommunityQuizInfo.class;
		}
		else if(nTableType==18){
			sTableName="CommunityTrack";
			sKeyId="TrackID";
			c=CommunityTrackInfo.class;
		}
		else{
			sTableName="CommunityMessage";
			sKeyId="MessageID";
			c=CommunityMessageInfo.class;
		}
		
		// The where keyword is written first. Each branch below adds its own " and" when bAnd
		// shows that a predicate already exists, and 1=1 closes the clause when none was added.
		String sSql="select * from " + sTableName + " where";
		boolean bAnd=false;
		if(nUserId>0){
			sSql+="  UserID=" + nUserId;
			bAnd=true;
		}
		if(sName!=null){
			if(bAnd){sSql+=" and";}
			// The name is matched wrapped in commas, so "sql" matches ",java,sql," but not
			// ",mysql,". Backslashes and single quotes are doubled before the name goes into the
			// literal.
			sSql+=" Tag like '%," + sName.replace("\\", "\\\\").replace("'", "''") + ",%'";
			bAnd=true;
		}
		else{
			// When no name is given, blog and QA lists keep only rows with ParentID<1.
			if(nTableType==3 || nTableType==4){
				if(bAnd){sSql+=" and";}
				sSql+="  ParentID<1";
				bAnd=true;
			}
		}
		// Clubs are never filtered by PostToID, and a non-positive nClubId adds no filter.
		if(nTableType!=9 && nClubId>0){
			if(bAnd){sSql+=" and";}
			sSql+=" PostToID=" + nClubId;
			bAnd=true;
		}
		String sSubCond=Utilities.getAccessModeQuery("AccessMode", nAccessMode);
		if(sSubCond.length()>0){
			if(bAnd){sSql+=" and";}
			sSql+=" " + sSubCond;
			bAnd=true;
		}
		if(!bAnd){sSql+=" 1=1";}
		
		
		int nStartRow=0;
		if(nMaxPerPage>0){
			nStartRow=nPage*nMaxPerPage;
		}
		
		return getList(sDomainName, sSql, "CreateDate", "DESC", nStartRow, nMaxPerPage, false, c);
		
	}
	
	public List getListByKeyId(String sDomainName,	
			short nTableType,
			int nKeyId){
		// The tags are those in the record's own Tag column.
		String[] arSource=getSourceTable(nTableType);
		// The key is matched exactly, so the result holds the distinct tags of that one record.
		String sSql="select UserID,"+arSource[1]+" as ReferenceID,Tag as Name from " + arSource[0] + " where LENGTH(Tag)>2 and "+arSource[1]+"=" + nKeyId;
		List ltTags=splitTags(getList(sDomainName, sSql, false, CommunityTagInfo.class), nTableType);
		// String.compareTo orders by character code, so uppercase names sort before lowercase
		// ones.
		Collections.sort(ltTags, new Comparator(){
			public int compare(Object o1, Object o2){
				return ((CommunityTagInfo)o1).Name.compareTo(((CommunityTagInfo)o2).Name);
			}
		});
		return ltTags;
	}
	
	public String getTagsIds(String sDomainName, int nUserId, short nTableType, int nKeyId, int nAccessMode){
		// Runs two queries: the first collects the Name values of matching CommunityTag rows, and
		// the second returns the TagIDs of rows with one of those names, newest first.
		String sSql="select Name from " + TABLE_NAME;
		
		String sCondition="";
		if(nUserId>0){
			sCondition+="UserID=" + nUserId;
		}
		else{
			sCondition+="UserID>0";
		}
		
		if(nTableType>0){
			if(sCondition.length()>0){sCondition+=" and ";}
			sCondition+="TableType=" + nTableType;
		}
		if(nKeyId>0){
			if(sCondition.length()>0){sCondition+=" and ";}
			sCondition+="ReferenceID=" + nKeyId;
		}
		
		String sSubCond=Utilities.getAccessModeQuery("AccessMode", nAccessMode);
		if(sSubCond.length()>0){
			if(sCondition.length()>0){sCondition+=" and ";}
			sCondition+=sSubCond;
		}
			
		if(sCondition.length()>0){sSql+=" where " + sCondition;}
		
		String sNames=getIDs(sDomainName, sSql, false);
		
		if(sNames!=null && sNames.length()>0){
			// The string from getIDs is placed inside in (...) unchanged. This query applies no
			// user, type or access filter, so rows of other users that share a name are included.
			sSql="select TagID from " + TABLE_NAME + " where Name in (" + sNames + ") order by CreateDate Desc";
			return getIDs(sDomainName, sSql);
		}
		
		// An empty string, not null, means that no names matched.
		return "";
	}
	
	public List getTagListByKeyIds(String sDomainName, short nTableType, String sKeyIds){
		// sKeyIds passes through toIdList, so only numeric ids reach the SQL. Ordering by
		// ReferenceID keeps the tags of one record together.
		String sSql="select Name,ReferenceID from " + TABLE_NAME + " where TableType=" + nTableType + " and ReferenceID in (" + toIdList(sKeyIds) + ") order by ReferenceID";
		return getList(sDomainName, sSql, false, CommunityTagInfo.class);
	}
	
	/**
	 * Keeps only the entries that parse as long, trimmed and rejoined with commas. For example, "
	 * 3, x,,7" becomes "3,7", and null or all-invalid input gives an empty string.
	 */
	private static String toIdList(String sIds){
		StringBuffer sbIds=new StringBuffer();
		if(sIds!=null){
			String[] arIds=sIds.split(",");
			for(int i=0; i<arIds.length; i++){
				String sId=arIds[i].trim();
				if(sId.length()==0){continue;}
				try{
					long nId=Long.parseLong(sId);
					if(sbIds.length()>0){sbIds.append(",");}
					sbIds.append(nId);
				}
				catch(NumberFormatException e){
				}
			}
		}
		return sbIds.toString();
	}
	
	public String getTagsByKeyId(String sDomainName, short nTableType, int nKeyId){
		// Page 0 with page size -1 starts at row 0, and user -1 becomes UserID>0, so every tag of
		// the record comes back ordered by Name.
		List ltTag=getListOfTag(sDomainName, 0, -1, -1, nTableType, nKeyId);
		// Returns null rather than an empty string when the record has no tags. Otherwise names
		// are joined as "a,b", with no outer commas.
		if(ltTag==null || ltTag.size()==0){return null;}
		StringBuffer sbTag=new StringBuffer();
		for(int i=0; i<ltTag.size(); i++){
			CommunityTagInfo tagInfo=(CommunityTagInfo)ltTag.get(i);
			if(sbTag.length()>0){sbTag.append(",");}
			sbTag.append(tagInfo.Name);
		}
		return sbTag.toString();
	}
	
	private List getListOfTag(String sDomainName, int nPage, int nMaxPerPage, int nUserId, short nTableType, int nKeyId){
		// Builds the same user, type and reference filters as getTagsIds, but without an access
		// mode filter, and sorts by Name ascending.
		String sSql="select * from " + TABLE_NAME;
		
		String sCondition="";
		if(nUserId>0){
			sCondition="UserID=" + nUserId;
		}
		else{
			sCondition="UserID>0";
		}
		
		
		if(nTableType>0){
			if(sCondition.length()>0){sCondition+=" and ";}
			sCondition+="TableType=" + nTableType;
		}
		if(nKeyId>0){
			if(sCondition.length()>0){sCondition+=" and ";}
			sCondition+="ReferenceID=" + nKeyId;
		}
		if(sCondition.length()>0){sSql+=" where " + sCondition;}
		
		int nStartRow=0;
		if(nMaxPerPage>0){
			nStartRow=nPage*nMaxPerPage;
		}
		return getList(sDomainName, sSql, "Name", "ASC", nStartRow, nMaxPerPage, false, CommunityTagInfo.class);
	}
	
	// Removes duplicate entries from the comma-separated Tag column of the chosen table.
	public static void main(String[] args){
		CommunityTag db=new CommunityTag();
		// The table type is fixed here, so a run only processes the club table.
		int nTableType=9;
		String sTableName;
		String sKeyId;
		if(nTableType==1){
			sTableName="CommunityFavorite";
			sKeyId="FavoriteID";
		}
		else if(nTableType==2){
			sTableName="CommunityShop";
			sKeyId="ShopID";
		}
		else if(nTableType==3){
			sTableName="CommunityBlog";
			sKeyId="BlogID";
		}
		else if(nTableType==4){
			sTableName="CommunityQA";
			sKeyId="QAID";
		}
		else if(nTableType==7){
			sTableName="CommunityPage";
			sKeyId="PageID";
		}
		else if(nTableType==5){
			sTableName="CommunityFile";
			sKeyId="FileID";
		}
		else if(nTableType==16){
			sTableName="CommunityQuiz";
			sKeyId="QuizID";
		}
		else if(nTableType==18){
			sTableName="CommunityTrack";
			sKeyId="TrackID";
		}
		else if(nTableType==9){
			sTableName="CommunityClub";
			sKeyId="ClubID";
		}
		else{
			sTableName="CommunityMessage";
			sKeyId="MessageID";
		}
		
		String sSql="select UserID,"+sKeyId+" as ReferenceID,Tag as Name from " + sTableName + " where LENGTH(Tag)>2";
		List lt=db.getList("www.sample-site.example", sSql, false, CommunityTagInfo.class);
		Map hm=new HashMap();
		for(int i=0; i<lt.size(); i++){
			CommunityTagInfo info=(CommunityTagInfo)lt.get(i);
			if(info.Name!=null && info.Name.length()>2){
				// hm is cleared for each row, so duplicates are removed only within one Tag value,
				// unlike splitTags, which removes them across rows.
				hm.clear();
				String[] arTag=info.Name.split(","); 
				// The rebuilt value starts and ends with a comma, the form that getListByName
				// matches with its '%,name,%' pattern. For example, ",a,b,a," becomes ",a,b,".
				String sNewTag=",";
				for(int j=0; j<arTag.length; j++){
					if(arTag[j]!=null && arTag[j].length()>0 && hm.get(arTag[j])==null){
						sNewTag+=arTag[j] + ",";
						hm.put(arTag[j], "1");
					}
				}
				// Rows are rewritten only when the value changes. ",a,b," stays as it is, while
				// "a,b," becomes ",a,b,".
				if(!info.Name.equals(sNewTag)){
					// The row is addressed by its key column through ReferenceID. Backslashes and
					// quotes in the new value are doubled before it goes into the literal.
					sSql="update " + sTableName + " set Tag='" + sNewTag.replace("\\", "\\\\").replace("'", "''") + "' where " + sKeyId + "=" + info.ReferenceID;
					db.updateItem("www.sample-site.example", sSql);
				}
			}
		}
		
	}
}
