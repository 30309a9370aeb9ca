package com.baidu.mapapi.search;

/**
 * Stand-in for the Baidu Map SDK 2.x MKSuggestionResult (not the real SDK): the suggestion result type of
 * MKSearchListener; the MKSearch stand-in does no such search.
 */
public class MKSuggestionResult {
}
