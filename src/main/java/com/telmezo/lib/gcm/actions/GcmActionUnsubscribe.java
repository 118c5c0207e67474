package com.telmezo.lib.gcm.actions;

import com.telmezo.lib.gcm.GcmOperations;
import com.telmezo.lib.util.ObjectUtil;

import rx.Observable;

public class GcmActionUnsubscribe implements GcmAction {

  private final String _topic;


  public GcmActionUnsubscribe(String topic) {
    _topic = topic;
  }

  public String getTopic() {
    return _topic;
  }

  @Override
  public Observable execute(GcmOperations operations, String token) {
    return operations.unsubscribe(_topic, token);
  }


  @Override
  public boolean isOppositeOf(GcmAction action) {
    // Only a subscribe of the same topic counts as the opposite; any other action type is never
    // opposite.
    if(!(action instanceof GcmActionSubscribe)) return false;
    return ObjectUtil.safeEquals(_topic, ((GcmActionSubscribe)action).getTopic());
  }


  @Override
  public boolean equals(Object object) {
    // Equality and hash use only the topic, so two unsubscribes of one topic are duplicates in
    // sets and maps.
    if(!(object instanceof GcmActionUnsubscribe)) return false;
    return ObjectUtil.safeEquals(_topic, ((GcmActionUnsubscribe) object).getTopic());
  }

  @Override
  public int hashCode() {
    return _topic.hashCode();
  }

  @Override
  public String toString() {
    return "{GcmTopicActionUnsubscribe topic: "+ _topic +"}";
  }
}
