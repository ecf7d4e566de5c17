package com.briberia.adapters.streaming.resolver.data;

/**
 * The constants are lowercase, so valueOf and name() need these exact spellings.
 */
public enum StreamingQueryType {
  pid,
  number, // dvb stream number
  index
}
