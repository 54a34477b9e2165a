/*
 * Defines a query plan that is addressed by a number of items to skip and a number to take, not by
 * pages, so its start index is fixed and its page count cannot be read.
 */
package com.ibm.fluidquery.jiraphoenix.api.core;

import com.ibm.fluidquery.jiraphoenix.api.QueryOptions;
import com.ibm.fluidquery.jiraphoenix.api.QueryPlan;
import com.ibm.fluidquery.jiraphoenix.api.QuerySource;
import com.ibm.fluidquery.jiraphoenix.api.QueryTarget;

public class SkipTakePlan extends QueryPlan {
    private final int skipCount;

    public SkipTakePlan(
            QuerySource source,
            QueryTarget target,
            QueryOptions options,
            PlanListener listener,
            int skipCount,
            int takeCount,
            boolean samePageAsSource) {
        // The take count goes to the superclass constructor, and getTakeCount reads it back
        // through the inherited field.
        super(source, target, options, listener, samePageAsSource, takeCount);
        this.skipCount = skipCount;
    }

    @Override
    public int getSkipCount() {
        return skipCount;
    }

    @Override
    public int getStartIndex() {
        // Always zero, because the skip count is what expresses the position in this plan.
        return 0;
    }

    @Override
    public int getTakeCount() {
        return takeCount;
    }

    @Override
    public int getPageCount() {
        // Every call fails, so callers must check the plan type before asking for pages.
        throw new UnsupportedOperationException("Pages not used in SkipTake plan");
    }
}
