/*
 * Mutable holder for an identity document made of a type string, the document value and a name,
 * all of which may be null. It has a copy constructor and equality based on all three fields.
 */
package com.vellevo.recarga.entities;

public class Document {
    public enum Type {
        CPF
    }
    private String type;
    private String document;
    private String name;

    public Document() {
    }

    /**
     * Copies all three fields from the argument, which must be non-null because its fields are
     * read straight away.
     */
    public Document(Document document) {
        this.type = document.getType();
        this.document = document.document;
        this.name = document.name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDocument() {
        return document;
    }

    public void setDocument(String document) {
        this.document = document;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final Document document1 = (Document) o;

        // Each comparison is null-safe: two nulls count as equal and a null against a non-null
        // does not, so one differing field makes the instances unequal.
        if (type != null ? !type.equals(document1.type) : document1.type != null) {
            return false;
        }
        if (document != null ? !document.equals(document1.document) : document1.document != null) {
            return false;
        }
        return name != null ? name.equals(document1.name) : document1.name == null;

    }
}
