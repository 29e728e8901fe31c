/*
 * A plain holder for one request. The fields are package-private so the HTTP classes of this
 * package read them directly, while getters serve other callers. Both variable lists keep the
 * order in which variables were added and keep duplicate names.
 */
package com.brilabex.aura.feature.http;

import java.util.ArrayList;
import java.util.List;

/**
 * One request as the engine builds it: the engine fills the fields and adds the variables.
 */
public class HttpRequestHelper {

    /**
     * An immutable name and value pair, used for query and body variables as well as header
     * variables.
     */
    public static class Variable {
        public final String name;
        public final String value;

        public Variable(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    int mId;
    int mMethod;
    int mIxDataModule;
    String mHost;
    String mScript;
    String mBody;
    boolean mSsl;
    boolean mPacked;
    boolean mSynchronous;
    boolean mBinarySender;
    boolean mBinaryReceiver;
    /**
     * The lists are final, so the same objects always back getVariables and getHeaderVariables; a
     * change made through a getter changes this request.
     */
    final List<Variable> mVariables = new ArrayList<>();
    final List<Variable> mHeaderVariables = new ArrayList<>();

    public void addVariable(String name, String value) {
        mVariables.add(new Variable(name, value));
    }

    public void addHeaderVariable(String name, String value) {
        mHeaderVariables.add(new Variable(name, value));
    }

    public int getId() {
        return mId;
    }

    public int getMethod() {
        return mMethod;
    }

    public int getIxDataModule() {
        return mIxDataModule;
    }

    public String getHost() {
        return mHost;
    }

    public String getScript() {
        return mScript;
    }

    public String getBody() {
        return mBody;
    }

    public boolean isSsl() {
        return mSsl;
    }

    public boolean isPacked() {
        return mPacked;
    }

    public boolean isSynchronous() {
        return mSynchronous;
    }

    public boolean isBinarySender() {
        return mBinarySender;
    }

    public boolean isBinaryReceiver() {
        return mBinaryReceiver;
    }

    public List<Variable> getVariables() {
        return mVariables;
    }

    public List<Variable> getHeaderVariables() {
        return mHeaderVariables;
    }
}
