package qbot;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.telegram.telegrambots.bots.DefaultBotOptions;
import org.telegram.telegrambots.meta.api.methods.ActionType;
import org.telegram.telegrambots.meta.api.methods.AnswerCallbackQuery;
import org.telegram.telegrambots.meta.api.methods.ForwardMessage;
import org.telegram.telegrambots.meta.api.methods.send.SendAudio;
import org.telegram.telegrambots.meta.api.methods.send.SendChatAction;
import org.telegram.telegrambots.meta.api.methods.send.SendDocument;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.methods.send.SendPhoto;
import org.telegram.telegrambots.meta.api.methods.send.SendVideo;
import org.telegram.telegrambots.meta.api.methods.send.SendVoice;
import org.telegram.telegrambots.meta.api.methods.updatingmessages.DeleteMessage;
import org.telegram.telegrambots.meta.api.methods.updatingmessages.EditMessageText;
import org.telegram.telegrambots.meta.api.objects.Audio;
import org.telegram.telegrambots.meta.api.objects.Document;
import org.telegram.telegrambots.meta.api.objects.Message;
import org.telegram.telegrambots.meta.api.objects.PhotoSize;
import org.telegram.telegrambots.meta.api.objects.Video;
import org.telegram.telegrambots.meta.api.objects.Voice;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.InlineKeyboardMarkup;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.ReplyKeyboard;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.ReplyKeyboardMarkup;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.buttons.InlineKeyboardButton;
import org.telegram.telegrambots.meta.exceptions.TelegramApiException;

public class Qbot
{
	static final Logger logger = LogManager.getLogger(Qbot.class);
	
	public static final File workDir = new File(".");
	public static final File gameFilesDir = new File(workDir, "game_files");
	
	
	public static String botUsername;
	public static String botToken;
	
	public static DefaultBotOptions.ProxyType proxyType = DefaultBotOptions.ProxyType.NO_PROXY;
	
	public static int count = 0;
	
	/**
	 * Maps a lowercased game file name to the Telegram file id from its first upload, so later
	 * sends skip the upload. It is a concurrent map because it is shared beyond the synchronized
	 * send method.
	 */
	private static final ConcurrentHashMap<String, FileId> fileIds = new ConcurrentHashMap<String, FileId>();
    
	/**
	 * таймер на уведомлении
	 */
	static final class NotifyTask extends TimerTask
	{
		private NotifyTask() {}
		
		@Override public final void run()
		{
			// Both timer tasks take the shared lock, so checking saveInProgress and scheduling a
			// save happen as one step against other threads holding the same lock.
			synchronized (lock)
			{
				// If a save is still marked in progress when this fires, the flag is cleared and a
				// new save is scheduled. Threads waiting on the lock are woken in every case.
				if (saveInProgress)
				{
					setSaveInProgress(false);
					scheduleSave();
				}
				lock.notifyAll();
			}
		}
	}
	
	/**
	 * таймер на сохранении
	 */
	static final class IdleCheckTask extends TimerTask
	{
		private IdleCheckTask() {}
		
		@Override public final void run()
		{
			synchronized (lock)
			{
				// A save is scheduled only when none is in progress, so idle checks do not stack a
				// second save on a running one.
				if (!saveInProgress)
				{
					scheduleSave();
				}
			}
		}
	}
	
	/**
	 * Парсит имя файла как целое число и сравнивает два файла
	 */
	static final class FileNameComparator implements Comparator
	{
		private FileNameComparator() {}

		private static int parseLeadingNumber(String name)
		{
			try
			{
				// A name with no dot makes lastIndexOf return -1, and substring(0, -1) then throws
				// StringIndexOutOfBoundsException. Only NumberFormatException is caught here, so
				// that exception reaches the caller.
				return Integer.parseInt(name.substring(0, name.lastIndexOf('.')));
			}
			catch (NumberFormatException e)
			{
				return 0;
			}
		}
		
		@Override public final int compare(Object o1, Object o2)
		{
			File f1 = (File) o1;
			File f2 = (File) o2;
			
			int l1 = parseLeadingNumber(f1.getName());
			int l2 = parseLeadingNumber(f2.getName());
			
			// Sorts by descending leading number: "10.dat" comes before "2.dat". Names whose part
			// before the last dot is not an integer count as 0. The subtraction can overflow when
			// the two numbers are far apart in sign, giving the wrong order.
			return l2 - l1;
		}
	}
	
	public static final class MessageSender extends MenuBase
	{
		static final class PendingReply
		{
			final Long chatId;
			final String text;
			final String callbackData;
			
			ReplyKeyboard keyboard;
			
			/**
			 * The keyboard is not final, so it can be changed after construction; the other fields
			 * are fixed once set.
			 */
			public PendingReply(Long chatId, String text, String callbackData, ReplyKeyboard keyboard)
			{
				this.chatId = chatId;
				this.text = text;
				this.callbackData = callbackData;
				this.keyboard = keyboard;
			}
		}
		
		final ReplyKeyboardMarkup adminMainKeyboard;
		final ReplyKeyboardMarkup adminKeyboard;
		final ReplyKeyboardMarkup codesKeyboard;
		final InlineKeyboardMarkup adminInlineKeyboard;
		final InlineKeyboardMarkup helpMarkup;
		final ReplyKeyboardMarkup cancelKeyboard;
		private final InlineKeyboardMarkup acceptInlineMenu;

		@Override public final String getBotToken()
		{
			return botToken;
		}
		
		@Override public final String getBotUsername()
		{
			return botUsername;
		}
		
		/**
		 * Synchronized, so only one request goes out at a time for each sender instance. The type
		 * of the method object picks the branch, and unknown types are ignored. Telegram errors
		 * are logged instead of thrown; other exceptions are logged as fatal.
		 */
		@Override public final synchronized void send(Long chatId, Object method)
		{
			try
			{
				if (method instanceof SendMessage)
				{
					execute((SendMessage) method);
				}
				else if (method instanceof PendingReply)
				{
					final PendingReply pendingReply = (PendingReply) method;
					final Long targetChatId = pendingReply.chatId;
					// The file name is lowercased once and used both as the cache key and for the
					// extension checks. "Pic.JPG" and "pic.jpg" therefore share one cache entry.
					final String canonicalFileName = pendingReply.text.toLowerCase();
					final String reply = pendingReply.callbackData;
					final ReplyKeyboard keyboard = pendingReply.keyboard;
					
					// If an earlier upload stored a Telegram file id, the media is resent by that
					// id instead of uploading the file again. The index records which send method
					// produced the id.
					FileId file = fileIds.get(canonicalFileName);
					
					if (file != null)
					{
						try
						{
							// The index values 1 to 5 must match those set in the upload branches
							// below: photo 1, audio 2, voice 3, video 4, document 5. Any other
							// value sends nothing and gives no error.
							switch (file.index)
							{
								case 1:
									SendPhoto sendPhotoRequest = new SendPhoto();
									sendPhotoRequest.setChatId(targetChatId);
									sendPhotoRequest.setPhoto(file.name);
									sendPhotoRequest.setCaption(reply);
									sendPhotoRequest.setReplyMarkup(keyboard);
									execute(sendPhotoRequest);
									break;
								case 2:
									SendAudio sendAudioRequest = new SendAudio();
									sendAudioRequest.setChatId(targetChatId);
									sendAudioRequest.setAudio(file.name);
									sendAudioRequest.setCaption(reply);
									sendAudioRequest.setReplyMarkup(keyboard);
									execute(sendAudioRequest);
									break;
								case 3:
									SendVoice sendVoiceRequest = new SendVoice();
									sendVoiceRequest.setChatId(targetChatId);
									sendVoiceRequest.setVoice(file.name);
									sendVoiceRequest.setCaption(reply);
									sendVoiceRequest.setReplyMarkup(keyboard);
									execute(sendVoiceRequest);
									break;
								case 4:
									SendVideo sendVideoRequest = new SendVideo();
									sendVideoRequest.setChatId(targetChatId);
									sendVideoRequest.setVideo(file.name);
									sendVideoRequest.setCaption(reply);
									sendVideoRequest.setReplyMarkup(keyboard);
									execute(sendVideoRequest);
									break;
								case 5:
									SendDocument sendDocumentRequest = new SendDocument();
									sendDocumentRequest.setChatId(targetChatId);
									sendDocumentRequest.setDocument(file.name);
									sendDocumentRequest.setCaption(reply);
									sendDocumentRequest.setReplyMarkup(keyboard);
									execute(sendDocumentRequest);
									break;
							}
						}
						catch (TelegramApiException e)
						{
							logger.error("Stacktrace:", e);
						}
					}
					else if (canonicalFileName.endsWith(".jpg") || canonicalFileName.endsWith(".jpeg") || canonicalFileName.endsWith(".png"))
					{
						File fileImage = findGameFile(canonicalFileName);
						if (fileImage != null)
						{
							SendChatAction sendChatActionRequest = new SendChatAction();
							sendChatActionRequest.setChatId(targetChatId);
							sendChatActionRequest.setAction(ActionType.UPLOADPHOTO);
							SendPhoto sendPhotoRequest = new SendPhoto();
							sendPhotoRequest.setPhoto(fileImage);
							sendPhotoRequest.setChatId(targetChatId);
							sendPhotoRequest.setCaption(reply);
							sendPhotoRequest.setReplyMarkup(keyboard);
							try
							{
								// The chat action is sent first so the chat shows an upload
								// indicator while the larger upload request runs. Its failure
								// skips the upload too, because both are in the same try block.
								execute(sendChatActionRequest);
								Message msg = execute(sendPhotoRequest);
								List<PhotoSize> photoSizes = msg.getPhoto();
								// Telegram returns several sizes of one photo; the id of the first
								// entry is cached. An empty list leaves nothing cached, so the
								// next request uploads the file again.
								if (photoSizes.size() > 0)
								{
									FileId fileIdNew = new FileId();
									fileIdNew.name = photoSizes.get(0).getFileId();
									fileIdNew.index = 1;
									// Together with the file id, a digest of the local file is
									// stored in the cache entry. If digestFile throws IOException,
									// the photo has already been sent but the id is not cached.
									fileIdNew.data = digestFile(fileImage);
									fileIds.put(canonicalFileName, fileIdNew);
									
									// The running flag is set only after a successful upload and
									// cache insert. A send served from the cache above does not
									// set it.
									setGameRunning(true);
								}
							}
							catch (TelegramApiException e)
							{
								logger.error("Stacktrace:", e);
							}
							catch (IOException e)
							{
								logger.fatal("Stacktrace:", e);
							}
						}
						else
						{
							System.out.println("ВНИМАНИЕ! Не найден файл изображения '" + canonicalFileName + "'.");
						}
					}
					else if (canonicalFileName.endsWith(".mp3"))
					{
						File fileAudio = findGameFile(canonicalFileName);
						if (fileAudio != null)
						{
							SendChatAction sendChatActionRequest = new SendChatAction();
							sendChatActionRequest.setChatId(targetChatId);
							sendChatActionRequest.setAction(ActionType.UPLOADAUDIO);
							SendAudio sendAudioRequest = new SendAudio();
							sendAudioRequest.setChatId(targetChatId);
							sendAudioRequest.setAudio(fileAudio);
							sendAudioRequest.setCaption(reply);
							sendAudioRequest.setReplyMarkup(keyboard);
							try
							{
								execute(sendChatActionRequest);
								Message msg = execute(sendAudioRequest);
								Audio audio = msg.getAudio();

								FileId fileIdNew = new FileId();
								// A missing audio object in the reply makes this a
								// NullPointerException. It is not caught here and falls through to
								// the outer catch, which logs it as fatal.
								fileIdNew.name = audio.getFileId();
								fileIdNew.index = 2;
								fileIdNew.data = digestFile(fileAudio);
								fileIds.put(canonicalFileName, fileIdNew);
								
								setGameRunning(true);
							}
							catch (TelegramApiException e)
							{
								logger.error("Stacktrace:", e);
							}
							catch (IOException e)
							{
								logger.fatal("Stacktrace:", e);
							}
						}
						else
						{
							System.out.println("ВНИМАНИЕ! Не найден аудиофайл '" + canonicalFileName + "'.");
						}
					}
					else if (canonicalFileName.endsWith(".ogg"))
					{
						File fileVoice = findGameFile(canonicalFileName);
						if (fileVoice != null)
						{
							SendChatAction sendChatActionRequest = new SendChatAction();
							sendChatActionRequest.setChatId(targetChatId);
							sendChatActionRequest.setAction(ActionType.UPLOADAUDIO);
							SendVoice sendVoiceRequest = new SendVoice();
							sendVoiceRequest.setChatId(targetChatId);
							sendVoiceRequest.setVoice(fileVoice);
							sendVoiceRequest.setCaption(reply);
							sendVoiceRequest.setReplyMarkup(keyboard);
							try
							{
								execute(sendChatActionRequest);
								Message msg = execute(sendVoiceRequest);
								Voice voice = msg.getVoice();

								FileId fileIdNew = new FileId();
								fileIdNew.name = voice.getFileId();
								fileIdNew.index = 3;
								fileIdNew.data = digestFile(fileVoice);
								fileIds.put(canonicalFileName, fileIdNew);
								
								setGameRunning(true);
							}
							catch (TelegramApiException e)
							{
								logger.error("Stacktrace:", e);
							}
							catch (IOException e)
							{
								logger.fatal("Stacktrace:", e);
							}
						}
						else
						{
							System.out.println("ВНИМАНИЕ! Не найден аудиофайл '" + canonicalFileName + "'.");
						}
					}
					else if (canonicalFileName.endsWith(".mp4"))
					{
						File fileVideo = findGameFile(canonicalFileName);
						if (fileVideo != null)
						{
							SendChatAction sendChatActionRequest = new SendChatAction();
							sendChatActionRequest.setChatId(targetChatId);
							sendChatActionRequest.setAction(ActionType.UPLOADVIDEO);
							SendVideo sendVideoRequest = new SendVideo();
							sendVideoRequest.setChatId(targetChatId);
							sendVideoRequest.setVideo(fileVideo);
							sendVideoRequest.setCaption(reply);
							sendVideoRequest.setReplyMarkup(keyboard);
							try
							{
								execute(sendChatActionRequest);
								Message msg = execute(sendVideoRequest);
								Video video = msg.getVideo();

								FileId fileIdNew = new FileId();
								fileIdNew.name = video.getFileId();
								fileIdNew.index = 4;
								fileIdNew.data = digestFile(fileVideo);
								fileIds.put(canonicalFileName, fileIdNew);
								
								setGameRunning(true);
							}
							catch (TelegramApiException e)
							{
								logger.error("Stacktrace:", e);
							}
							catch (IOException e)
							{
								logger.fatal("Stacktrace:", e);
							}
						}
						else
						{
							System.out.println("ВНИМАНИЕ! Не найден видеофайл '" + canonicalFileName + "'.");
						}
					}
					else
					{
						File fileAttack = findGameFile(canonicalFileName);
						if (fileAttack != null)
						{
							SendChatAction sendChatActionRequest = new SendChatAction();
							sendChatActionRequest.setChatId(targetChatId);
							sendChatActionRequest.setAction(ActionType.UPLOADDOCUMENT);
							SendDocument sendDocumentRequest = new SendDocument();
							sendDocumentRequest.setChatId(targetChatId);
							sendDocumentRequest.setDocument(fileAttack);
							sendDocumentRequest.setCaption(reply);
							sendDocumentRequest.setReplyMarkup(keyboard);
							try
							{
								execute(sendChatActionRequest);
								Message msg = execute(sendDocumentRequest);
								Document doc = msg.getDocument();

								FileId fileIdNew = new FileId();
								fileIdNew.name = doc.getFileId();
								fileIdNew.index = 5;
								fileIdNew.data = digestFile(fileAttack);
								fileIds.put(canonicalFileName, fileIdNew);
								
								setGameRunning(true);
							}
							catch (TelegramApiException e)
							{
								logger.error("Stacktrace:", e);
							}
							catch (IOException e)
							{
								logger.fatal("Stacktrace:", e);
							}
						}
						else
						{
							System.out.println("ВНИМАНИЕ! Не найден файл '" + canonicalFileName + "'.");
						}
					}
				}
				else if (method instanceof EditMessageText)
				{
					try
					{
						execute((EditMessageText) method);
					}
					catch (TelegramApiException e) {}
				}
				else if (method instanceof SendChatAction)
				{
					execute((SendChatAction) method);
				}
				else if (method instanceof SendDocument)
				{
					execute((SendDocument) method);
				}
				else if (method instanceof AnswerCallbackQuery)
				{
					execute((AnswerCallbackQuery) method);
				}
				else if (method instanceof DeleteMessage)
				{
					execute((DeleteMessage) method);
				}
				else if (method instanceof QuestionMessage)
				{
					QuestionMessage question = (QuestionMessage) method;

					//// Пересылка исходного сообщения ////
					
					ForwardMessage forwardMessageRequest = new ForwardMessage();
					forwardMessageRequest.setFromChatId(question.getChatId());
					forwardMessageRequest.setMessageId(question.getMessageId());
					forwardMessageRequest.setChatId(chatId);
					Message forwardedMessage = execute(forwardMessageRequest);

					//// Сборка данных для кнопок ////

					StringBuilder text = new StringBuilder(64);
					// Callback data format: hex source chat id, ';', hex source message id, '#',
					// hex forwarded message id. Chat 255, message 16 and forwarded message 31 give
					// "ff;10#1f". The prefixes LY, LN and LA mark Yes, No and Reply, so whatever
					// parses the callback must use the same layout.
					text.append(Long.toHexString(question.getChatId()));
					text.append(';');
					text.append(Integer.toHexString(question.getMessageId()));
					text.append('#');
					text.append(Integer.toHexString(forwardedMessage.getMessageId()));
					
					final String txt = text.toString();
					
					//// Отсылка кнопочек для вопроса ////

					InlineKeyboardMarkup keyboard = new InlineKeyboardMarkup();
					List<List<InlineKeyboardButton>> rows = new ArrayList<>();
					List<InlineKeyboardButton> row1 = new ArrayList<>();
					List<InlineKeyboardButton> row2 = new ArrayList<>();
					
					InlineKeyboardButton buttonY = new InlineKeyboardButton();
					buttonY.setText("Да");
					buttonY.setCallbackData("LY" + txt);
					
					InlineKeyboardButton buttonN = new InlineKeyboardButton();
					buttonN.setText("Нет");
					buttonN.setCallbackData("LN" + txt);
					
					InlineKeyboardButton buttonA = new InlineKeyboardButton();
					buttonA.setText("Ответить");
					buttonA.setCallbackData("LA" + txt);
					
					row1.add(buttonY);
					row1.add(buttonN);
					
					row2.add(buttonA);
					
					rows.add(row1);
					rows.add(row2);
					
					keyboard.setKeyboard(rows);
					
					//// Создание объекта вопроса ////

					SendMessage sendMessageRequest = new SendMessage();
					sendMessageRequest.setChatId(chatId);
					sendMessageRequest.setReplyMarkup(keyboard);
					sendMessageRequest.setParseMode("HTML");
					sendMessageRequest.setText(question.getText());
					
					// The question text is sent as HTML beneath the forwarded copy, with the
					// Yes/No/Reply buttons attached.
					sendMessage(chatId, sendMessageRequest);
				}
				else if (method instanceof ForwardMessage)
				{
					execute((ForwardMessage) method);
				}
			}
			catch (TelegramApiException e)
			{
				logger.error("Stacktrace:", e);
			}
			catch (Exception e)
			{
				logger.fatal("Stacktrace:", e);
			}
		}
	}
}
