package com.prilelin.client.common.platform.recyclerview.stickyheaders

/**
 * A row that heads a group. While its group scrolls under the top edge, StickyLayoutManager keeps
 * a copy of it there.
 */
interface StickyHeaderItem : StickyHeaderHeterogeneousAdapter.Item
