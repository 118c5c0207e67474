package com.telmezo.lib.gcm.actions;

import com.telmezo.lib.gcm.GcmOperations;
import com.telmezo.lib.util.ObjectUtil;

import rx.Observable;

public class GcmActionSubscribe implements GcmAction {

  private final String _topic;


  public GcmActionSubscribe(String topic) {
    this._topic = topic;
  }

  public String getTopic() {
    return _topic;
  }

  @Override
  public Observable execute(GcmOperations operations, String token) {
    return operations.subscribe(_topic, token);
  }


  @Override
  public boolean isOppositeOf(GcmAction action) {
    // Only an unsubscribe of the same topic counts as the opposite; any other action type is never
    // opposite.
    if(!(action instanceof GcmActionUnsubscribe)) return false;
    return ObjectUtil.safeEquals(_topic, ((GcmActionUnsubscribe)action).getTopic());
  }


  @Override
  public boolean equals(Object object) {
    // Equality and hash use only the topic, so two subscribes to one topic are duplicates in sets
    // and maps.
    if(!(object instanceof GcmActionSubscribe)) return false;
    return ObjectUtil.safeEquals(_topic, ((GcmActionSubscribe) object).getTopic());
  }

  @Override
  public int hashCode() {
    return _topic.hashCode();
  }

  @Override
  public String toString() {
    return "{GcmTopicActionSubscribe topic: "+ _topic +"}";
  }
}
