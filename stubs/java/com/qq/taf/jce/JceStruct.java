// Stand-in for the JCE (TAF) runtime: JceStruct, the base type of the navigation SDK's request and
// result structs. No code here encodes or decodes JCE, so the base carries no members.
package com.qq.taf.jce;

public abstract class JceStruct {
}
