/*
 * Stand-in for the maker's in-memory record store (com.zoho.mickey.ds.Index): an index of a
 * record store on one column. Only non-unique indexes are asked for; they speed the maker's
 * searches and change no result, so this stand-in's stores search every record and keep no index.
 */
package com.zoho.mickey.ds;

public class Index
{
	Index()
	{
	}
}
