/*
 * Adds no members, so all behavior comes from EntryActivity under this name.
 */
package com.lornevan.table.wxapi;

public class WXEntryActivity extends EntryActivity {
}
