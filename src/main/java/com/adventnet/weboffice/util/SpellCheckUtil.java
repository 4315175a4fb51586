/*
 * Turns markup-bearing content into plain-text runs and reports misspelled words with offsets into
 * that content. filterWords splits the content into [text, start, end] runs outside tags, and
 * spellCheck checks each run through spellCheckContent, which collects errors relative to the run,
 * then shifts them by the run's start. The checker field is shared state: with the dictionary
 * constructor a new checker replaces it on every check, while with the checker constructor the
 * given one is reused. The checking methods synchronize on the instance.
 */
package com.adventnet.weboffice.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.dts.spell.SpellChecker;
import org.dts.spell.dictionary.SpellDictionary;
import org.dts.spell.event.SpellCheckEvent;
import org.dts.spell.event.SpellCheckListener;
import org.dts.spell.finder.StringBuilderWordFinder;
import org.dts.spell.finder.Word;

public class SpellCheckUtil {

	/**
	 * Stays null until the checker constructor or spellCheck assigns a new map.
	 */
	HashMap suggestions = null;
	SpellChecker checker = null;
	SpellDictionary dict = null;

	/**
	 * checker stays null here; spellCheckContent builds one from dict before each use.
	 */
	public SpellCheckUtil(SpellDictionary dict)
	{
		this.dict = dict;
	}

	/**
	 * dict stays null, so spellCheckContent reuses this checker instead of replacing it.
	 */
	public SpellCheckUtil(SpellChecker checker)
	{
		suggestions = new HashMap();
		this.checker = checker;
	}
    private static Logger logger=Logger.getLogger(SpellCheckUtil.class.getName());


	public HashMap getSuggestions(){
		return suggestions;
	}

	/**
	 * Builds a new case-insensitive checker from the dictionary on every call, or makes the checker
	 * given to the constructor case-insensitive. Offsets are relative to txt. If check throws, the
	 * error is logged and the errors found so far are returned.
	 */
	private synchronized ArrayList spellCheckContent(String txt)
	{
		if (dict != null)
		{
			checker = new SpellChecker(dict);
		}
		checker.setCaseSensitive(false);
		StringBuilderWordFinder wf = new StringBuilderWordFinder( new StringBuilder(txt) );
		final ArrayList al = new ArrayList();
		SpellCheckListener ls = new SpellCheckListener()
		{
			public void beginChecking( SpellCheckEvent event ) {
			}
			// Only spelling errors are recorded, each as [text, start, end]; case and
			// repeated-word events are ignored.
			public  synchronized  void spellingError( SpellCheckEvent event )
			{
				Word w = event.getCurrentWord();
				String s = w.getText();
				StringBuilderWordFinder f = (StringBuilderWordFinder) event.getWordFinder();
				ArrayList aal = new ArrayList();
				aal.add(w.getText());
				aal.add(new Integer(w.getStart()));
				aal.add(new Integer(w.getEnd()));
				synchronized(al)
				 {
					al.add(aal);
				}
			}
			public void badCaseError( SpellCheckEvent event )
			{
			}
			public void repeatWordError( SpellCheckEvent event )
			{
			}
			public void endChecking( SpellCheckEvent event ) {
			}

		};

		try{
			// The value returned by check is only logged.
			logger.log(Level.INFO, "spellcheck >> {0}", checker.check(wf, ls));
		}
		catch(Exception excep){
			logger.log(Level.SEVERE, "spellcheck Exception {0}", excep.getMessage());
		}
		return al;
	}

	public synchronized ArrayList spellCheck(ArrayList al) {

		ArrayList result = new ArrayList();
		suggestions = new HashMap();
		int size = al.size();
		for(int i=0;i<size;i++){
			ArrayList temp = (ArrayList)al.get(i);
			String word = (String)temp.get(0);
			Integer s1 = (Integer)temp.get(1);
			Integer e1 = (Integer)temp.get(2);
			// Runs that lack a start or end offset are skipped.
			if(s1 != null && e1 != null){
				int istart = s1.intValue();
				int iend = e1.intValue();
				ArrayList ewords = spellCheckContent(word);
				int elen = ewords.size();

				for(int j=0;j<elen;j++){
					ArrayList errorWord = (ArrayList)ewords.get(j);
					String errorString = (String)errorWord.get(0);
					Integer errorStart = (Integer)errorWord.get(1);
					Integer errorEnd = (Integer)errorWord.get(2);
					//Shift offsets by the start of the checked text
					int ierrorStart = (int) errorStart;
					int ierrorEnd = (int) errorEnd;
					// A run that starts at 5 in the content, with an error at offset 0 in the run,
					// gives content offset 5; the end offset is shifted the same way.
					ierrorStart = istart + ierrorStart;
					ierrorEnd = istart + ierrorEnd;

					ArrayList tempAL = new ArrayList();
					tempAL.add(errorString);
					tempAL.add(new Integer(ierrorStart));
					tempAL.add(new Integer(ierrorEnd));
					result.add(tempAL);

				}
			}
		}
		return result;
	}

	/**
	 * Splits content into text runs outside tags, each as [text, firstIndex, lastIndex]. Indices
	 * count chars of content.
	 */
	public ArrayList filterWords(String content)
	{
		ArrayList words = new ArrayList();

		char data[] = content.toCharArray();
		int len = data.length;
		// Before any '<' both flags are false and characters are kept. A '<' sets isLT and clears
		// isGT, so the tag's characters are dropped. A '>' sets isGT, and while both are true the
		// text after the tag is kept until the next '<'.
		boolean isLT=false;
		boolean isGT=false;
		StringBuffer acc = new StringBuffer();
		int accStartPoint = -1;
		int endPoint = 0;

		// For "ab<b>cd</b>" the runs are ["ab",0,1] and ["cd",5,6]; nothing follows the last '>',
		// so no final run is added.
		for(int i=0;i<data.length;i++)
		{
			char c = data[i];
			if ( c=='<' ) 
		    {
				isLT=true;
				isGT=false;
				// A '<' ends the pending run at the char before it.
				if ( !acc.toString().equals("") && (i-1) >= 0) {
					ArrayList temp = new ArrayList();
					temp.add(acc.toString());
					temp.add(new Integer(accStartPoint));
					temp.add(new Integer(i-1));
					words.add(temp);
					acc = new StringBuffer();
				}
				accStartPoint=-1;
		    }
		    // A '>' seen before any '<' leaves isLT false and isGT true, so the characters that
		    // follow are dropped until the next '<'.
		    if ( c=='>' )
		    {
				isGT=true;
		    }

		    if ( (isLT==false) && (isGT==false) ) {
				acc.append(""+c);
				if (accStartPoint == -1)
				{
					accStartPoint = i;
				}
			}

		    if ( (isLT==true) && (isGT==true) ) 
		    {
				if ( c!='>' ) {
					acc.append(""+c);
					if (accStartPoint == -1)
					{
					   accStartPoint = i;
					}
				}
			}
		  }
		  // A run still open when the input ends closes at the last index of content.
		  if ( !acc.toString().equals("") ) {
			if(accStartPoint == -1)
			{
			    accStartPoint = 0;
			}
			endPoint = len-1;
			ArrayList temp = new ArrayList();
			temp.add(acc.toString());
			temp.add(new Integer(accStartPoint));
			temp.add(new Integer(len-1));
			words.add(temp);
			acc = new StringBuffer();
		  }
		  return words;
  	}

}//End of Class
