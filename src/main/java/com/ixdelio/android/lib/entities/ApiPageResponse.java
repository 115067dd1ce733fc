package com.ixdelio.android.lib.entities;

import java.util.List;

/**
 * One page of a list answer: its page number and its items.
 */
public class ApiPageResponse<T> {
    public int number;
    public List<T> content;
}
