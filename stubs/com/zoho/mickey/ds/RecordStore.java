/*
 * Stand-in for the maker's in-memory record store (com.zoho.mickey.ds.RecordStore): records kept
 * in memory, searched by filter.
 */
package com.zoho.mickey.ds;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class RecordStore
{
	private final List<Record> records = new CopyOnWriteArrayList<>();

	public void addAll(Supplier<Stream<Record>> source)
	{
		records.addAll(source.get().collect(Collectors.toList()));
	}

	public Optional<Record> findFirst(Filter filter)
	{
		return records.stream().filter(filter::matches).findFirst();
	}
}
