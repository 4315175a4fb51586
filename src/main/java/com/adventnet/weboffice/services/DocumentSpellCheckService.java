/*
 * Handles a spell-check request for editor content. It reads and decodes the posted text, strips
 * image tags, splits the text outside markup into runs and checks them with SpellCheckUtil against
 * an en_US dictionary loaded for each request. Each misspelled word except "nbsp" is looked up for
 * suggestions, and the results are built by hand into a JSON array string whose first entry names
 * the dictionary language. That string and a new-editor flag are stored as request attributes
 * before forwarding to "success".
 */
package com.adventnet.weboffice.services;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.weboffice.util.SpellCheckUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipFile;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dts.spell.SpellChecker;
import org.dts.spell.dictionary.openoffice.OpenOfficeSpellDictionary;
import org.dts.spell.dictionary.SpellDictionary;

public class DocumentSpellCheckService
{
    private static Logger logger=Logger.getLogger(DocumentSpellCheckService.class.getName());

    public ActionForward execute(ActionMapping actionMap,
            ActionForm actionForm, HttpServletRequest httpReq,
            HttpServletResponse httpRes) throws Exception
    {
        try
        {
            logger.log(Level.FINE, "Spell Checker Called ");
            // UTF-8 has to be set before the first getParameter call, because the servlet
            // container decodes parameters with whatever encoding is in effect when they are first
            // read.
            httpReq.setCharacterEncoding("UTF-8");
            String publicEditor = httpReq.getParameter("publicEditor");
            // Only the exact value "public" skips the credential lookup; any other value or a
            // missing parameter goes through AuthUtil.
            if (publicEditor != null && publicEditor.equals("public"))
            {
                logger.log(Level.FINE, "PublicEditor: {0}",publicEditor);
            }
            else
            {
                Credential credential = AuthUtil.getUserCredential();
                long accountId = credential.getAccountId();
                Long.valueOf(accountId);
            }
            String content = httpReq.getParameter("SPELL_CHECK_DOCUMENT_CONTENT");
            // A missing parameter becomes an empty string, so the later steps never see null.
            if (content != null)
            {
                content = content.trim();
            }
            else
            {
                content = "";
            }
            // Decoded once more after form decoding, so '+' turns into a space and %XX sequences
            // are expanded; a '%' that starts no such sequence stays a literal percent sign.
            content = (URLDecoder.decode(content.replaceAll("%(?![0-9a-fA-F]{2})", "%25")));
            content = removeImages(content);
            // The path is relative to the process working directory and resolves to dict/en_US.zip
            // in its parent directory.
            String dictFile = (".."+File.separator+"dict"+File.separator+"en_US.zip");
            SpellDictionary dict = new OpenOfficeSpellDictionary(new ZipFile(dictFile),false);
            synchronized (dict)
            {
	            SpellChecker sc = new SpellChecker(dict);
	
	            SpellCheckUtil sp = new SpellCheckUtil(dict);
	            // filterWords yields [text, start, end] runs outside tags, and spellCheck returns
	            // one [word, start, end] entry per misspelled word; only the word at index 0 is
	            // used below.
	            ArrayList words = sp.filterWords(content);
	            ArrayList badWords = sp.spellCheck(words);
	            int bsize = badWords.size();
	            ArrayList al = new ArrayList();
	            for (int i = 0; i < bsize; i++)
	            {
	                ArrayList errorWord = (ArrayList) badWords.get(i);
	                String errorString = (String) errorWord.get(0);
	                // The word nbsp left over from &nbsp; entities is never reported.
	                if (!"nbsp".equals(errorString))
	                {
	                    al.add(errorString);
	                }
	            }
	            String dictLanguage="en-US";
	            // The language entry ends in a comma, like every word entry appended later, so the
	            // string always has a trailing comma that is cut off before the array is closed.
	            String ZOHO_DICTIONARY_LANGUAGE="[\"ZOHO_DICTIONARY_LANGUAGE\",[\""+dictLanguage+"\"]],";
	            String finalString = "";
	            finalString=ZOHO_DICTIONARY_LANGUAGE;
	            int alSiz = al.size();
	            for (int i = 0; i < alSiz; i++)
	            {
	                String errorToken = (String) al.get(i);
	                List suggestion=null;
	                try{
	                    // Any exception from the lookup skips this word, leaving it out of the
	                    // output.
	                    suggestion = dict.getSuggestions(errorToken);
	                }catch(Exception cme){
	                    logger.log(Level.INFO, "Concurrent Modification Exception : {0}", cme);
	                    continue;
	                }
	                if (suggestion != null)
	                {
	                    int len = suggestion.size();
	                    StringBuilder sugString = new StringBuilder("");
	                    for (int cntr = 0; cntr < len; cntr++)
	                    {
	                        sugString.append("\"");
	                        sugString.append(jsonEscape(suggestion.get(cntr).toString()));
	                        sugString.append("\"");
	                        sugString.append(",");
	                    }
	                    int sugStrlen = sugString.length();
	                    // A word with no suggestions is left out; for "teh" with suggestions the
	                    // and ten, the entry appended is ["teh",["the","ten"]] followed by a
	                    // comma.
	                    if (sugStrlen > 0)
	                    {
        	                sugString.setLength(sugString.length()-1);
                            sugString.insert(0,"[");
                            sugString.append("]");
                            finalString = finalString +"[\""+ jsonEscape(errorToken) +"\","+sugString+"],";
	                    }
	                }
                }
                Boolean isNewEditor = false;               
                String newEditor = httpReq.getParameter("NEW_EDITOR");
                // parseBoolean gives true only for "true" in any letter case; a missing parameter
                // gives false.
                isNewEditor = Boolean.parseBoolean(newEditor); 
                
                // With no misspelled words the result is just the language entry wrapped in outer
                // brackets.
                finalString = finalString.substring(0, finalString.length()-1);
                finalString = "[" + finalString + "]";
                httpReq.setAttribute("spellCheck_suggestions", finalString);
                httpReq.setAttribute("newEditor", isNewEditor);
            }
            return ( actionMap.findForward("success"));
        }                
	    catch (Exception exp)
	    {
            // Any failure, including a missing dictionary file, prints the stack trace and returns
            // null instead of a forward.
            exp.printStackTrace();
	        return null;
	    }
    }
    
    /**
     * Each "<img" up to and including the next '>' is deleted, and the search resumes at the same
     * index, so back-to-back tags are all removed; for "a<img src=x>b" the result is "ab". Only
     * the lowercase "<img" form is matched.
     */
    private String  removeImages(String contentStr) throws Exception
    {
    	String strToCheck ="<img";
    	//check whether image tag exist or not
    	if(contentStr.indexOf(strToCheck)>-1)
    	{
    		//remove every image tag, keeping the other content
    		StringBuffer contentBuffer = new StringBuffer(contentStr);
    		int imageTagStartIndex = contentBuffer.indexOf(strToCheck); 
        	while(imageTagStartIndex>-1)
        	{
        		int imageTagEndIndex=contentBuffer.indexOf(">",imageTagStartIndex);
        		contentBuffer.replace(imageTagStartIndex,imageTagEndIndex+1,"");
        		imageTagStartIndex=contentBuffer.indexOf(strToCheck,imageTagStartIndex);
        	}
        	contentStr = contentBuffer.toString();
    	}
    	return contentStr;	    	
    }

    private static String jsonEscape(String value)
    {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            if (c == '"' || c == '\\' || c == '\'' || c == '<' || c == '>' || c == '&'
                    || c < 0x20 || c == '\u2028' || c == '\u2029')
            {
                sb.append(String.format("\\u%04x", (int) c));
            }
            else
            {
                sb.append(c);
            }
        }
        return sb.toString();
    }

}
