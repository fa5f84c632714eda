/*
 * Wraps one Kafka consumer record as an object to process. Its name is the record offset as
 * decimal text, and setSize has no effect.
 */
package com.yx.eai.server.ioworker.in;

import com.fasterxml.jackson.annotation.JsonIgnore;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KafkaObjectToProcess extends StandardObjectToProcess<ConsumerRecord<String, String>>{
	@JsonIgnore
	Logger logger = LoggerFactory.getLogger(KafkaObjectToProcess.class);
	ConsumerRecord<String, String> record;
	
	@Override
	public String getNameOfObject() {
		return Long.toString(record.offset());
	}

	@Override
	public ConsumerRecord<String, String> getReferenceObject() {
		return record;
	}

	@Override
	public void setReferenceObject(ConsumerRecord<String, String> value) {
		record = value;
	}

	@Override
	public long getSize() {
		// The size counts the value's chars, not its bytes, so text with multi-byte characters
		// reports less than the UTF-8 bytes that doCopyFile writes.
		return record.value().length();
	}

	@Override
	public void setSize(long size) {

	}
}
