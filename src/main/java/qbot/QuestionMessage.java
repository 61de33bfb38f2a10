package qbot;

/**
 * A captain's question for the team's observer: the message to forward and the header sent with
 * the answer buttons.
 */
public final class QuestionMessage{

/**
 * Ids of the captain's message, so it can be forwarded as it stands; text is the header for the
 * answer buttons.
 */
private final Long chatId;
private final Integer messageId;
private final String text;

/**
 * Keeps the values as given, with no checks, so any of them may be null.
 */
public QuestionMessage(Long chatId, Integer messageId, String text){
this.chatId=chatId;
this.messageId=messageId;
this.text=text;
}

public final Long getChatId(){
return chatId;
}

public final Integer getMessageId(){
return messageId;
}

public final String getText(){
return text;
}

}
