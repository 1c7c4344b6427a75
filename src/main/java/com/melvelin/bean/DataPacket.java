/*
 * Holds one packet as a single byte array: a 60-byte header, optionally followed by an 882-byte
 * body, for 60 or 942 bytes in all. The constructor fixes that layout once. getHeadInfo and
 * getBody return fresh copies of each part, while getAllData hands out the backing array itself.
 */
package com.melvelin.bean;

public class DataPacket {
    // 消息头长度常量
    public static final int HEAD_SIZE = 60;   
    // 消息体长度常量
    public static final int BODY_SIZE = 882; 
    
    // 原始数据
    private byte[] recordBytes; 
    
    /**
     * 创建数据包（统一格式）
     * @param headBytes 60字节头部
     * @param bodyBytes 882字节体部（如果无音频，可为null）
     */
    public DataPacket(byte[] headBytes, byte[] bodyBytes) {
        // 处理音频数据（可能为 null 或为空）
        if (bodyBytes == null || bodyBytes.length == 0) {
            recordBytes = new byte[60];
            // headBytes must not be null. A shorter header leaves the remaining bytes zero, and a
            // longer one is cut to 60.
            System.arraycopy(headBytes, 0, recordBytes, 0, Math.min(headBytes.length, HEAD_SIZE));
        } else {
        	// 942 is HEAD_SIZE plus BODY_SIZE. A 500-byte body fills offsets 60 to 559 and leaves
        	// the rest zero, so getBody still returns 882 bytes.
        	recordBytes = new byte[942];
        	System.arraycopy(headBytes, 0, recordBytes, 0, Math.min(headBytes.length, HEAD_SIZE));
        	System.arraycopy(bodyBytes, 0, recordBytes, HEAD_SIZE, Math.min(bodyBytes.length, BODY_SIZE));
        }
    }
    
    // 获取头部数据（60字节）
    public byte[] getHeadInfo() {
    	byte[] headBytes2 = new byte[HEAD_SIZE];
    	int copyLength = Math.min(HEAD_SIZE, recordBytes.length);
    	System.arraycopy(recordBytes, 0, headBytes2, 0, copyLength);
        return headBytes2;
    }
    
    // 获取body部分（若有音频则统一为882字节）
    public byte[] getBody() {
        // 如果总长度不超过 HEAD_SIZE，说明没有 body 数据
        if (recordBytes.length <= HEAD_SIZE) {
            return new byte[0];
        }
        // 从 HEAD_SIZE 开始，提取到数组末尾的所有字节
        int bodyLength = recordBytes.length - HEAD_SIZE;
        byte[] body = new byte[bodyLength];
        System.arraycopy(recordBytes, HEAD_SIZE, body, 0, bodyLength);
        return body;
    }
    
    // 获取完整数据
    public byte[] getAllData() {
        // Returns the backing array itself, so changes made by the caller show up in this packet.
        return recordBytes;
    }
    
    // 获取总长度
    public int getTotalLength() {
        return recordBytes.length;
    }
    
    // 检查是否有音频
    public boolean hasAudio() {
        return recordBytes.length > HEAD_SIZE;
    }
}
