package com.quatevio.android.udm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class contains methods to parse English text that has come from speech
 * recognition.
 */

public class SpeechParserEnglish extends SpeechParser {
    /**
     * Kept for the preference reads and music player lookups in this class.
     */
    private Context context;

    public SpeechParserEnglish(Context ctx) {
        super(ctx);
        context = ctx;
    }

    /**
     * This method parses a list of candidates for what the user may have spoken
     * (or typed) as a command. The candidates are typically returned by a
     * speech recognition engine. This method tries to choose the best
     * candidate, or it may add several candidates for redundancy.
     * 
     * @param response
     *            Bundle that receives the data needed to carry out the
     *            command.
     * 
     * @param candidates
     *            List of candidate recognition strings for what the user's
     *            spoken text might have been.
     * 
     * @return An integer representing the type of command that the user likely
     *         gave to us, or -1 if there were no candidates.
     */
    @Override
    public int parseCommand(Bundle response, ArrayList<String> candidates) {

        // We'll use this to return the commandID. -1 means nothing found yet.
        int commandID = -1;

        // Number of SMS recipient candidates stored in the response.
        int num_candidate = 0;
        // Candidates are taken in list order, so the earlier one wins whenever two disagree.
        for (String txt: candidates) {
            // Strip off the phone and Alexa trigger phrases if they are present.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                context);
            // The match ignores case and needs a space after the phrase. trigger_phrase is checked
            // before trigger_phrase_alexa, so both are stripped only when they appear in that
            // order.
            if (txt.toLowerCase().startsWith(
                prefs.getString("trigger_phrase", "").toLowerCase() + " ")) {
                Log.v("SpeechParserEnglish", "Stripping phone trigger from candidate.");
                // The cut length is the stored phrase plus one for the space, matching the check
                // above.
                txt = txt.substring((prefs.getString("trigger_phrase", "") + " ").length());
            }
            if (txt.toLowerCase().startsWith(
                prefs.getString("trigger_phrase_alexa", "").toLowerCase() + " ")) {
                Log.v("SpeechParserEnglish", "Stripping Alexa trigger from candidate.");
                txt = txt.substring((prefs.getString("trigger_phrase_alexa", "") + " ").length());
            }

            // Classify the candidate and see if it matches with previous results.
            Bundle b = new Bundle();
            // Each candidate is classified into its own Bundle, so a candidate that is ignored
            // leaves response untouched.
            int num = classifyText(b, txt);
            // Merge rule across candidates: the first candidate fixes the command. A later
            // specific command (non-zero) replaces a generic query (0). Once a non-zero id is
            // held, candidates with a different id are ignored. If nothing specific follows, the
            // spoken_text of the first generic candidate is kept and later generic ones are
            // dropped.
            if ((commandID == -1) || ((commandID == 0) && (num != 0))) {
                // We'll reset everything: either we had no previous result, or
                // the previous result was a generic speech query and this one
                // is a specific command.
                response.clear();

                // Recipient sets are numbered from 0; num_candidate holds the next free index for
                // later matching candidates.
                if (num == 1) {
                    // Save the SMS recipients as the first candidate.
                    response.putStringArray("contact_names_0",
                        b.getStringArray("contact_names"));
                    response.putInt("num_candidates", 1);
                    response.putInt("message_app", b.getInt("message_app"));
                    num_candidate = 1;
                } else if (num == 4) {
                    // Navigation: save the destination.
                    response.putString("query", b.getString("query"));
                    // Ids that return here stop the loop at once, so later candidates cannot
                    // change the result or add alternatives.
                    return num;
                } else if (num == 3) {
                    // Save the message_app for the show text messages action.
                    response.putInt("message_app",b.getInt("message_app")); 
                    return num;
                } else if (num == 5) {
                    // Save the string parsing results.
                    for (String key: b.keySet()) {
                        // For id 5, classifyText stores only strings, so copying every key with
                        // getString carries over the full result.
                        response.putString(key, b.getString(key));
                    }
                } else if (num == 2) {
                    // Phone call: we'll save the names in case we need them later
                    ArrayList<String> names = new ArrayList<String>();
                    names.add(b.getString("contact_name"));
                    response.putStringArrayList("name_candidates", names);
                } else if (num == 18) {
                    // Tweet: we'll save the names in case we need them later
                    ArrayList<String> names = new ArrayList<String>();
                    names.add(b.getString("contact_name"));
                    response.putStringArrayList("name_candidates", names);                    
                } else if (((num >= 6) && (num <= 8)) ||
                        ((num >= 10) && (num <= 17)) ||
                        ((num >= 19) && (num <= 25))) {
                    // These commands need no further candidates.
                    return num;
                } else {
                    // Generic speech query: keep the spoken text.
                    response.putString("spoken_text", b.getString("spoken_text"));
                }
                // Reached only for ids that can still collect alternatives: 1, 2, 5, 18 and the
                // generic 0.
                commandID = num;
                
            } else if ((num == commandID) && (commandID != 0)) { 
                // We have the same type of result more than once.

                if (commandID == 1) {
                    // Same-id merging for SMS recipients (1): a further recipient set is kept only
                    // when it has as many names as set 0. It is stored under contact_names_<n>,
                    // and num_candidates is updated. For candidates "Bob", "Rob" and "Bob and
                    // Mary", this stores contact_names_0 and contact_names_1 with num_candidates
                    // 2, and the third is dropped because it has two names.
                    String[] n = response.getStringArray("contact_names_0");
                    String[] n1 = b.getStringArray("contact_names");
                    if ((n != null) &&
                            (n1 != null) &&
                            (n.length == n1.length)) {
                        // Keep this reply as another recipient candidate.
                        response.putStringArray("contact_names_" + num_candidate,
                            n1);
                        num_candidate++;
                        response.putInt("num_candidates", num_candidate);
                    } 

                } else if (commandID == 2) {
                    // Add the name to the list of candidates.
                    ArrayList<String> names = response.
                            getStringArrayList("name_candidates");
                    // name_candidates always exists here, because it was stored when commandID was
                    // first set to this id.
                    names.add(b.getString("contact_name"));
                    response.putStringArrayList("name_candidates", names);
                } else if (commandID == 18) {
                    // Add the name to the list of candidates.
                    ArrayList<String> names = response.
                            getStringArrayList("name_candidates");
                    names.add(b.getString("contact_name"));
                    response.putStringArrayList("name_candidates", names);
                } else if (commandID == 5) {
                    // A candidate naming the music app is preferred over one
                    // that doesn't.
                    if (b.containsKey("music_app") &&
                            !response.containsKey("music_app")) {
                        response.clear();
                        for (String key: b.keySet()) {
                            response.putString(key, b.getString(key));
                        }
                        commandID = 5;
                        // Leaving the loop here means no later candidate is examined, and the
                        // method returns 5 with this candidate's strings. The same happens in the
                        // music_app_package case below.
                        break;
                    }
                    if (b.containsKey("music_app_package") &&
                            !response.containsKey("music_app_package")) {
                        response.clear();
                        for (String key: b.keySet()) {
                            response.putString(key, b.getString(key));
                        }
                        commandID = 5;
                        break;
                    }
                }
            }
        }

        // -1 is returned only when candidates is empty, since classifyText never returns -1.
        return commandID;
    }

    /**
     * This method attempts to classify spoken text into a commandID. You must
     * pass in a Bundle to receive any parameters needed to carry out the
     * command.
     * 
     * @param data
     *            Bundle to receive any additional info.
     * 
     * @param text
     *            Spoken text to analyze.
     * 
     * @return An integer representing the type of command that the user
     *         likely gave to us.
     */
    private int classifyText(Bundle data, String text) {
        // Checks run top to bottom and the first hit returns. The order of the blocks therefore
        // decides which command wins when phrases overlap.
        int retval;

        // Speech recognition often intersperses punctuation marks into the text.
        // We'll strip those out.
        String stripped_text = text.replaceAll("\\.$", "");
        // One mark of each kind is removed, in the order ".", "!", "?". So "ok?!" becomes "ok",
        // but "ok!?" becomes "ok!".
        stripped_text = stripped_text.replaceAll("!$", "");
        stripped_text = stripped_text.replaceAll("\\?$", "");
        // Matching uses the lowercased copy, but names, destinations and queries are cut from this
        // copy, so their original case survives.
        String orig_stripped_text = stripped_text;
        stripped_text = stripped_text.toLowerCase();

        // The following chunks sort strings by word count in descending order.
        // This is useful when doing a series of startsWith() comparisons. In
        // some cases we need to check for longer command phrases first, so
        // that shorter phrases don't get matched first.
        Comparator<String> wordCountDescending = new Comparator<String>() {
            @Override
            public int compare(String s1, String s2) {
                return compareWordCount(s1, s2);
            }

            public int compareWordCount(String s1, String s2) {
                // Word count is the number of whitespace-separated tokens. split drops the
                // trailing empty token, so "text to " counts 2, not 3.
                int len1 = s1.split("\\s+").length;
                int len2 = s2.split("\\s+").length;
                return len2 - len1;
            }
        };

        // Text or SMS Message - first, check for specific names of
        // people to SMS
        String[] prefixes = { "text ", "text to ", "send text to ",
                "send a text to ", "message ", "send message to ",
                "send a message to ", "text message ", "send text message to ",
                "send a text message to ", "new message to ",
                "new text message to " };
        // Arrays.sort on objects is stable, so prefixes with equal word counts keep their listed
        // order. Without the sort, "text message to Bob" would match "text " first and give the
        // recipient "message to Bob".
        Arrays.sort(prefixes, wordCountDescending);
        for (String prefix : prefixes) {
            if (stripped_text.startsWith(prefix)) {
                
                // Strip off any trailing phrase that selects the app, and
                // remember which app was requested.
                int message_app = 0;
                // The endsWith checks read stripped_text, which these removals never change, so
                // several suffix groups can match one utterance. The last matching group decides
                // message_app; the groups run in the order 1, 2, 4, 3.
                for (String suffix: new String[] {
                        "using sms", "using sms message",
                        "using a sms message", "using mms",
                        "using mms message", "using a mms message"}) {
                    if (stripped_text.endsWith(suffix)) {
                        // The suffix is removed case-insensitively wherever it occurs in the text,
                        // not only at the end.
                        orig_stripped_text = orig_stripped_text.replaceAll("(?i)" + suffix, "");
                        message_app = 1;
                    }
                }
                
                for (String suffix: new String[] { " using facebook",
                        " using messenger", " using facebook messenger"}) {
                    if (stripped_text.endsWith(suffix)) {
                        orig_stripped_text = orig_stripped_text.replaceAll("(?i)" + suffix, "");
                        message_app = 2;
                    }
                }
                for (String suffix: new String[] { " using hangouts",
                        " using google hangouts"}) {
                    if (stripped_text.endsWith(suffix)) {
                        orig_stripped_text = orig_stripped_text.replaceAll("(?i)" + suffix, "");
                        message_app = 4;
                    }
                }
                for (String suffix: new String[] { " using whatsapp",
                        " using what's app", " using whats app"}) {
                    if (stripped_text.endsWith(suffix)) {
                        orig_stripped_text = orig_stripped_text.replaceAll("(?i)" + suffix, "");
                        message_app = 3;
                    }
                }
                
                // Twitter may be implied.
                for (String suffix: new String[] {" using twitter", " using a tweet"}) {
                    if (stripped_text.endsWith(suffix)) {
                        String name = orig_stripped_text.
                                replaceAll("(?i)" + suffix, "");
                        name = name.replaceFirst("(?i)" + prefix, "");
                        data.putString("contact_name", name);
                        retval = 18;             
                        return retval;
                    }
                }
                
                data.putInt("message_app", message_app);
                // replaceFirst hits position 0 because stripped_text starts with this prefix. The
                // split uses a lowercase " and " only: "Bob and Mary" gives ["Bob", "Mary"].
                String[] names = orig_stripped_text.replaceFirst("(?i)" + prefix, "")
                        .split(" and ");
                data.putStringArray("contact_names", names);
                retval = 1;
                return retval;
            }
        }

        // Check for generic "send text" phrases without a recipient.
        prefixes = new String[] { "send text", "send a text", 
            "send message", "send a message", "send text message", 
            "send a text message", "new text", "new text message", 
            "new message", "send sms", "send a sms", "send mms", 
            "send a mms", "new sms", "new mms" };
        for (String prefix : prefixes) {
            // Exact matches only, so phrases that continue with a recipient fall through to the
            // prefix checks.
            if (stripped_text.equals(prefix)) {
                retval = 21;
                return retval;
            }
        }
        
        // Check for more specific SMS Message phrases.
        prefixes = new String[] { "sms ", 
                "send sms to ", "send sms message to ", "send a sms to ", 
                "send a sms message to ", 
                "mms ", "send mms to ", "send mms message to ", "send a mms to ", 
                "send a mms message to ",
                "new sms to ", "new sms message to ", 
                "new mms to ", "new mms message to ",
                };
        Arrays.sort(prefixes, wordCountDescending);
        for (String prefix : prefixes) {
            if (stripped_text.startsWith(prefix)) {
                data.putInt("message_app", 1);
                String[] names = orig_stripped_text.replaceFirst("(?i)" + prefix, "")
                        .split(" and ");
                data.putStringArray("contact_names", names);
                retval = 1;
                return retval;
            }
        }
        
        // Check for Facebook Messages
        prefixes = new String[] { "facebook text ", "facebook messenger text ", 
                "messenger text ","send facebook text to ", 
                "send facebook messenger text to ", 
                "send messenger text to ", 
                "send a facebook text to ", 
                "send a facebook messenger text to ", 
                "send a messenger text to ", 
                "send facebook message to ", 
                "send facebook messenger message to ", 
                "send messenger message to ", 
                "send a facebook message to ", 
                "send a facebook messenger message to ", 
                "send a messenger message to ", 
                "send facebook text message to ",
                "send facebook messenger text message to ",
                "send messenger text message to ",
                "send a facebook text message to ",
                "send a facebook messenger text message to ",
                "send a messenger text message to ",
                };
        Arrays.sort(prefixes, wordCountDescending);
        for (String prefix : prefixes) {
            if (stripped_text.startsWith(prefix)) {
                data.putInt("message_app", 2);
                String[] names = orig_stripped_text.replaceFirst("(?i)" + prefix, "")
                        .split(" and ");
                data.putStringArray("contact_names", names);
                retval = 1;
                return retval;
            }
        }
        
        // Check for Hangouts Messages
        prefixes = new String[] { "hangouts text ", "google hangouts text ",
                "send hangouts text to ", "send hangout text to ", 
                "send google hangouts text to ", "send google hangout text to ", 
                "send a hangouts text to ", "send a hangout text to ", 
                "send a google hangouts text to ", "send a google hangout text to ",
                "send hangouts message to ", "send hangout message to ", 
                "send google hangouts message to ", "send google hangout message to ", 
                "send a hangouts message to ", "send a hangout message to ", 
                "send a google hangouts message to ", "send a google hangout message to ",
                "send hangouts text message to ", "send hangout text message to ", 
                "send google hangouts text message to ", "send google hangout text message to ", 
                "send a hangouts text message to ", "send a hangout text message to ", 
                "send a google hangouts text message to ", "send a google hangout text message to ", 
        };
        Arrays.sort(prefixes, wordCountDescending);
        for (String prefix : prefixes) {
            if (stripped_text.startsWith(prefix)) {
                data.putInt("message_app", 4);
                String[] names = orig_stripped_text.replaceFirst("(?i)" + prefix, "")
                        .split(" and ");
                data.putStringArray("contact_names", names);
                retval = 1;
                return retval;
            }
        }
        
        // Check for WhatsApp Messages
        prefixes = new String[] { "whatsapp text ", "whats app text ", 
                "what's app text ","send whatsapp text to ", 
                "send whats app text to ", 
                "send what's app text to ", 
                "send a whatsapp text to ", 
                "send a whats app text to ", 
                "send a what's app text to ", 
                "send whatsapp message to ", 
                "send whats app message to ", 
                "send what's app message to ", 
                "send a whatsapp message to ", 
                "send a whats app message to ", 
                "send a what's app message to ", 
                "send whatsapp text message to ",
                "send whats app text message to ",
                "send what's app text message to ",
                "send a whatsapp text message to ",
                "send a whats app text message to ",
                "send a what's app text message to ",
                };
        Arrays.sort(prefixes, wordCountDescending);
        for (String prefix : prefixes) {
            if (stripped_text.startsWith(prefix)) {
                data.putInt("message_app", 3);
                String[] names = orig_stripped_text.replaceFirst("(?i)" + prefix, "")
                        .split(" and ");
                data.putStringArray("contact_names", names);
                retval = 1;
                return retval;
            }
        }

        // Check for various methods of reading text messages from
        // Facebook Messenger
        prefixes = new String[] { "read facebook messages", "read messenger messages", 
                "read facebook messenger messages", "read messages from facebook", 
                "read messages from messenger", "read messages from facebook messenger", 
                "review facebook messages", "review messenger messages", 
                "review facebook messenger messages", "review messages from facebook", 
                "review messages from messenger", "review messages from facebook messenger", 
                
                "read my facebook messages", "read my messenger messages", 
                "read my facebook messenger messages", "read my messages from facebook", 
                "read my messages from messenger", "read my messages from facebook messenger", 
                "review my facebook messages", "review my messenger messages", 
                "review my facebook messenger messages", "review my messages from facebook", 
                "review my messages from messenger", "review my messages from facebook messenger", 
                
                "show my facebook messages", "show my messenger messages", 
                "show my facebook messenger messages", "show my messages from facebook", 
                "show my messages from messenger", "show my messages from facebook messenger", 
                "show facebook messages", "show messenger messages", 
                "show facebook messenger messages", "show messages from facebook", 
                "show messages from messenger", "show messages from facebook messenger", 
                "open messages from facebook",
                "open messages from messenger", 
                "open messages from facebook messenger", 
                "open facebook messages",
                "open messenger messages", 
                "open facebook messenger messages", 
                
                "check my messages from facebook",
                "check my messages from messenger", 
                "check my messages from facebook messenger", 
                "check my facebook messages",
                "check my messenger messages", 
                "check my facebook messenger messages", 
                "check my text messages from facebook",
                "check my text messages from messenger", 
                "check my text messages from facebook messenger", 
                "check my facebook text messages",
                "check my messenger text messages", 
                "check my facebook messenger text messages", 

                "check messages from facebook",
                "check messages from messenger", 
                "check messages from facebook messenger", 
                "check facebook messages",
                "check messenger messages", 
                "check facebook messenger messages", 
                "check text messages from facebook",
                "check text messages from messenger", 
                "check text messages from facebook messenger", 
                "check facebook text messages",
                "check messenger text messages", 
                "check facebook messenger text messages", 
                

                "read the last facebook message",
                "read the last messenger message", 
                "read the last facebook messenger message", 
                "read last facebook message",
                "read last messenger message", 
                "read last facebook messenger message"
        };
        
        // Every phrase here gives the same result, so list order does not matter. Because
        // startsWith is used, any words after the phrase are ignored.
        for (String prefix : prefixes) {
            if (stripped_text.startsWith(prefix)) {
                data.putInt("message_app", 2);
                retval = 3;
                return retval;
            }
        }
        
        // Check for various methods of reading text messages from 
        // Hangouts.
        prefixes = new String[] { "read hangouts messages", "read hangout messages", 
                "read google hangouts messages", "read google hangout messages", 
                "read messages from hangouts", 
                "read messages from google hangouts", 
                "review hangouts messages", "review hangout messages", 
                "review google hangouts messages", "review google hangout messages", 
                "review messages from hangouts", 
                "review messages from google hangouts", 
                
                "read my hangouts messages", "read my hangout messages", 
                "read my google hangouts messages", "read my google hangout messages", 
                "read my messages from hangouts", 
                "read my messages from google hangouts", 
                "review my hangouts messages", "review my hangout messages", 
                "review my google hangouts messages", "review my google hangout messages", 
                "review my messages from hangouts", 
                "review my messages from google hangouts", 
                
                "show hangouts messages", "show hangout messages", 
                "show google hangouts messages", "show google hangout messages", 
                "show messages from hangouts", 
                "show messages from google hangouts", 
                "show my hangouts messages", "show my hangout messages", 
                "show my google hangouts messages", "show my google hangout messages", 
                "show my messages from hangouts", 
                "show my messages from google hangouts", 
                
                "open messages from hangouts", 
                "open messages from google hangouts", 
                "open hangouts messages", 
                "open google hangouts messages", 
                
                "check my messages from hangouts", 
                "check my messages from google hangouts", 
                "check my hangouts messages", 
                "check my google hangouts messages", 
                "check my text messages from hangouts", 
                "check my text messages from google hangouts", 
                "check my hangouts text messages", 
                "check my google hangouts text messages", 
                
                "check messages from hangouts", 
                "check messages from google hangouts", 
                "check hangouts messages", 
                "check google hangouts messages", 
                "check text messages from hangouts", 
                "check text messages from google hangouts", 
                "check hangouts text messages", 
                "check google hangouts text messages", 
                
                "read the last hangouts message",
                "read the last google hangouts message", 
                "read last hangouts message",
                "read last google hangouts message"
        };
        
        for (String prefix : prefixes) {
            if (stripped_text.startsWith(prefix)) {
                data.putInt("message_app", 4);
                retval = 3;
                return retval;
            }
        }
        
        // Check for various methods of reading text messages from 
        // WhatsApp.
        prefixes = new String[] { "read whatsapp messages", "read whats app messages", 
                "read what's app messages","read messages from whatsapp", 
                "read messages from whats app","read messages from what's app", 
                "review whatsapp messages", "review whats app messages", 
                "review what's app messages","review messages from whatsapp", 
                "review messages from whats app","review messages from what's app", 

                "read my whatsapp messages", "read my whats app messages", 
                "read my what's app messages","read my messages from whatsapp", 
                "read my messages from whats app","read my messages from what's app", 
                "review my whatsapp messages", "review my whats app messages", 
                "review my what's app messages","review my messages from whatsapp", 
                "review my messages from whats app","review my messages from what's app", 

                "show my whatsapp messages", "show my whats app messages", 
                "show my what's app messages","show my messages from whatsapp", 
                "show my messages from whats app","show my messages from what's app", 
                "show whatsapp messages", "show whats app messages", 
                "show what's app messages","show messages from whatsapp", 
                "show messages from whats app","show messages from what's app", 

                "open messages from whatsapp", "open messages from whats app", 
                "open messages from what's app","open whatsapp messages", 
                "open whats app messages", "open what's app messages", 

                "check my messages from whatsapp", "check my messages from whats app", 
                "check my messages from what's app","check my whatsapp messages", 
                "check my whats app messages", "check my what's app messages", 
                "check my text messages from whatsapp", "check my text messages from whats app", 
                "check my text messages from what's app","check my whatsapp text messages", 
                "check my whats app text messages", "check my what's app text messages", 
                
                "check messages from whatsapp", "check messages from whats app", 
                "check messages from what's app","check whatsapp messages", 
                "check whats app messages", "check what's app messages", 
                "check text messages from whatsapp", "check text messages from whats app", 
                "check text messages from what's app","check whatsapp text messages", 
                "check whats app text messages", "check what's app text messages", 
                

                "read the last whatsapp message",
                "read the last whats app message", 
                "read the last what's app message",
                "read last whatsapp message",
                "read last whats app message", 
                "read last what's app message"
                
        };
        
        for (String prefix : prefixes) {
            if (stripped_text.startsWith(prefix)) {
                data.putInt("message_app", 3);
                retval = 3;
                return retval;
            }
        }
        
        // Check for various methods of reading SMS, MMS, and text messages
        prefixes = new String[] { "read messages", "read sms messages", 
                "read messages from sms", "read text messages", 
                "review messages", "review sms messages", 
                "review messages from sms", "review text messages", 
                
                "read my messages", "read my sms messages", 
                "read my messages from sms", "read my text messages", 
                "review my messages", "review my sms messages", 
                "review my messages from sms", "review my text messages", 
                
                "show my messages", "show my sms messages", 
                "show my messages from sms", "show my text messages", 
                "show messages", "show sms messages", 
                "show messages from sms", "show text messages", 
                
                "read the last message",
                "read last message",
                "read last text message",
                "read message",
                "read text message",
                "read the message",
                "open text messages", 
                "open messages", 
                
                "check my messages", "check my text messages", 
                "check messages", "check text messages", 
                                
        };
        
        // These plain lists must come after the app-specific reading lists, because "read
        // messages" is a prefix of "read messages from <app>"; Twitter's list comes below.
        for (String prefix : prefixes) {
            if (stripped_text.startsWith(prefix) && !stripped_text.contains("twitter")) {
                data.putInt("message_app", 1);
                retval = 3;
                return retval;
            }
        }
        
        
        // Check for phone calls to specific people
        prefixes = new String[] { "call ", "phone ", "place call to ",
                "place a call to ", "make call to ", "make a call to ",
                "new call to ", "phone call to ", "place phone call to ",
                "place a phone call to ", "make phone call to ",
                "make a phone call to ", "new phone call to "};
        Arrays.sort(prefixes, wordCountDescending);
        for (String prefix : prefixes) {
            if (stripped_text.startsWith(prefix)) {
                // Everything after the prefix becomes one contact_name. Unlike SMS, there is no
                // split on " and ".
                String name = orig_stripped_text.replaceFirst("(?i)" + prefix, "");
                data.putString("contact_name", name);
                retval = 2;
                return retval;
            }
        }

        // Check for generic commands to make a phone call, without a
        // specific person.
        prefixes = new String[] { "call", "phone", "place call",
                "place a call", "make call", "make a call", "new call", "phone call",
                "place phone call", "place a phone call", "make phone call",
                "make a phone call", "new phone call" };
        // Exact matches only; "call Bob" was already taken by the prefix block above.
        for (String prefix : prefixes) {
            if (stripped_text.equals(prefix)) {
                retval = 22;
                return retval;
            }
        }
        
        // Check for generic commands to start navigation, that don't include
        // any specific address to go to.
        prefixes = new String[] { "navigation", "start navigation", 
                "open google maps", "open maps", "open waze", 
                "start google maps", "start maps", "start waze",
                "navigate", "google maps", "waze"};
        // Exact matches only; "navigate to ..." with a destination is handled by the prefix list
        // below.
        for (String prefix : prefixes) {
            if (stripped_text.equals(prefix)) {
                retval = 23;
                return retval;
            }
        }

        // Check for a request to place the UDM window into the background.
        if (stripped_text.startsWith("go to back") ||
                stripped_text.startsWith("go to the back") ||
                stripped_text.startsWith("go to background") ||
                stripped_text.startsWith("go to the background") ||
                stripped_text.startsWith("move to back") ||
                stripped_text.startsWith("move to the back") ||
                stripped_text.startsWith("move to background") ||
                stripped_text.startsWith("move to the background") ||
                stripped_text.startsWith("minimize")) {
            retval = 14;
            return retval;
        }
        
        // Check for a request to place the UDM window into the foreground.
        if (stripped_text.startsWith("go to front") ||
                stripped_text.startsWith("go to the front") ||
                stripped_text.startsWith("go to foreground") ||
                stripped_text.startsWith("go to the foreground") ||
                stripped_text.startsWith("move to front") ||
                stripped_text.startsWith("move to the front") ||
                stripped_text.startsWith("move to foreground") ||
                stripped_text.startsWith("move to the foreground") ||
                stripped_text.startsWith("maximize") ||
                stripped_text.startsWith("stay in front") ||
                stripped_text.startsWith("stay in the front") ||
                stripped_text.startsWith("stay in foreground") ||
                stripped_text.startsWith("stay in the foreground")) {
            retval = 15;
            return retval;
        }
        
        // Check for navigation commands
        prefixes = new String[] { "navigate to ", "navigate to a ", 
                "navigate to the ", "navigate me to ", "navigate me to a ", 
                "navigate me to the ", "navigate ", 
                "take me to ", "take me to a ", "take me to the ", 
                "drive me to ", "drive me to a ", "drive me to the ", 
                "drive to ", "drive to a ", "drive to the ", 
                "directions to ", "directions to a ", "directions to the ", 
                "driving directions to ", "driving directions to a ",  
                "driving directions to the ", 
                "go to ", "go to a ", "go to the ", 
                "how to go to ", "how to go to a ", "how to go to the ",
                "start navigation to ", 
                "start navigating to ",
                "travel to ", "travel to a ", "travel to the "};
        // Sorted longest first: "navigate to the park" must match "navigate to the " (3 words)
        // rather than "navigate " (1 word). The first gives the destination "park"; the second
        // would give "to the park".
        Arrays.sort(prefixes, wordCountDescending);
        for (String prefix : prefixes) {
            if (stripped_text.startsWith(prefix)) {
                String dest = orig_stripped_text.replaceFirst("(?i)" + prefix, "");
                data.putString("query", dest);
                retval = 4;
                return retval;
            }
        }

        // Check for a Google search query.
        if ((stripped_text.startsWith("google") || 
                stripped_text.startsWith("open google") ||
                stripped_text.startsWith("start google") ||
                stripped_text.startsWith("launch google") || 
                (stripped_text.equals("ok google")))) {
            retval = 24;
            return retval;
        }
        
        // Check for a Bixby query.
        if (stripped_text.startsWith("bixby") ||
                stripped_text.startsWith("open bixby") || 
                stripped_text.startsWith("start bixby") || 
                stripped_text.startsWith("launch bixby")) {
            retval = 25;
            return retval;
        }

        // Task related commands
        prefixes = new String[] { "new task", "new to-do item",
                "new todo item", "new to-do", "new todo", "new reminder",
                "add task", "add to-do item", "add todo item", "add to-do",
                "add todo", "add reminder", "create task",
                "create to-do item", "create todo item", "create to-do",
                "create todo", "create reminder", "ultimate todo list",
                "ultimate to-do list", "start ultimate to-do list",
                "start ultimate todo list" };
        for (String prefix : prefixes) {
            if (stripped_text.startsWith(prefix)) {
                retval = 10;
                return retval;
            }
        }
        
        // Music related commands
        if (stripped_text.equals("play") ||
                stripped_text.equals("play music") ||
                stripped_text.equals("resume")) {
            // Exact words only; "play" followed by more words is handled by the patterns below.
            retval = 6;
            return retval;
        }
        // startsWith is used, so any utterance beginning with "next" or "skip" returns 7.
        if (stripped_text.startsWith("next") ||
                stripped_text.startsWith("skip")) {
            retval = 7;
            return retval;
        }
        if (stripped_text.startsWith("previous") ||
                stripped_text.startsWith("go back") ||
                stripped_text.startsWith("back")) {
            retval = 8;
            return retval;
        }
        // Both groups are greedy, so the split happens at the last " on", " with" or " using".
        // "play live on stage on myplayer" gives the query "live on stage" and the app "myplayer".
        Pattern p = Pattern.compile("^play (.*) (on|with|using) (.*)",
                Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(orig_stripped_text);
        if (m.find()) {
            // Only an exact, case-sensitive "music" skips the query, leaving just the app
            // recorded.
            if (!m.group(1).equals("music")) {
                processMusicQuery(m.group(1), data);
            }
            data.putString("music_app", m.group(3));
            retval = 5;
            return retval;
        }
        // The optional "some " is dropped: "ask myplayer to play some jazz" gives the app
        // "myplayer" and the query "jazz".
        p = Pattern.compile("^ask (.*) to play (?:some )?(.*)",
                Pattern.CASE_INSENSITIVE);
        m = p.matcher(orig_stripped_text);
        if (m.find()) {
            processMusicQuery(m.group(2), data);
            data.putString("music_app", m.group(1));
            retval = 5;
            return retval;
        }
        // Reached only when no "on/with/using" split matched, and after the exact "play" and "play
        // music" checks above.
        p = Pattern.compile("^play (.*)", Pattern.CASE_INSENSITIVE);
        m = p.matcher(orig_stripped_text);
        if (m.find() && !stripped_text.matches("play (tweets|my tweets|(my )?(twitter )?(home )?timeline|(my )?twitter (news )?feed).*")) {
            
            // The whole remainder must equal a player name, ignoring case, to count as an app
            // launch rather than a query.
            String pkg = matchWithMusicPlayer(m.group(1));
            if (Util.isValid(pkg)) {
                // The user spoke the music player's name instead of an
                // artist, etc. 
                data.putString("music_app_package", pkg);
            } else {
                // The user spoke an artist or something else. 
                processMusicQuery(m.group(1), data);
            }
            retval = 5;
            return retval;
        }
        
        // Perhaps the user just said something like "open Youtube Music", in
        // which case we want to launch that app.
        p = Pattern.compile("^open (.*)", Pattern.CASE_INSENSITIVE);
        m = p.matcher(orig_stripped_text);
        if (m.find()) {
            String pkg = matchWithMusicPlayer(m.group(1));
            if (Util.isValid(pkg)) {
                data.putString("music_app_package", pkg);
                retval = 5;
                return retval;
            }
        }

        // Exit command
        if (stripped_text.equals("exit") || stripped_text.equals("quit") ||
                stripped_text.equals("turn off") ||
                stripped_text.equals("shut down")) {
            retval = 11;
            return retval;
        }
        
        // Bluetooth connect / disconnect
        if (stripped_text.startsWith("connect bluetooth") ||
                stripped_text.startsWith("connect to bluetooth")) {
            retval = 12;
            return retval;
        }
        if (stripped_text.startsWith("disconnect bluetooth") ||
                stripped_text.startsWith("disconnect from bluetooth")) {
            retval = 13;
            return retval;
        }
        
        // Home Screen
        if (stripped_text.equals("home") ||
                stripped_text.equals("go home") ||
                stripped_text.equals("main menu")) {
            retval = 16;
            return retval;
        }
        
        // Tweet to a specific person
        prefixes = new String[] { "tweet ", "tweet to ",
                "send tweet to ", "send a tweet to ", "post tweet to ",
                "post a tweet to ", "send twitter message to ", "send a twitter message to ", 
                "post twitter message to ", "post a twitter message to ",
                "send twitter status update to ", "send a twitter status update to ",
                "post twitter status update to ", "post a twitter status update to ",
                "create tweet to ", "create a tweet to ", 
                "create twitter message to ", "create a twitter message to ",
                "new tweet to ", "new twitter message to ",
                "new twitter status update to ",
                "twitter message to ", 
                "twitter direct message to ",
                "new twitter message to ", 
                "new twitter direct message to ",
                "send twitter message to ", 
                "send a twitter message to ",
                "twitter text message to ", 
                "send twitter text message to ",
                "send a twitter text message to ",
                "send twitter direct message to ",
                "send a twitter direct message to ",
                };
        Arrays.sort(prefixes, wordCountDescending);
        for (String prefix : prefixes) {
            if (stripped_text.startsWith(prefix)) {
                String name = orig_stripped_text.replaceFirst("(?i)" + prefix, "");
                data.putString("contact_name", name);
                retval = 18;
                return retval;
            }
        }
        
        // Tweet without any name mentioned
        prefixes = new String[] { "tweet", "send tweet", "send a tweet", 
                "post tweet", "post a tweet", "send twitter message", 
                "send a twitter message", "post twitter message", 
                "post a twitter message", "send twitter status update", 
                "send a twitter status update", "post twitter status update", 
                "post a twitter status update", "create tweet", 
                "create a tweet", "create twitter message", 
                "create a twitter message", "new tweet", 
                "new twitter message", "new twitter status update",
                };
        for (String prefix : prefixes) {
            if (stripped_text.startsWith(prefix)) {
                retval = 17;
                return retval;
            }
        }

        // Read user's Twitter timeline
        prefixes = new String[] { "read tweets", "read my tweets",
                "read timeline", "read home timeline",
                "read my timeline", "read twitter timeline",
                "read my twitter timeline", "read my twitter home timeline",
                "read my home timeline",
                "read twitter home timeline", "read my twitter home timeline",
                "read twitter feed", "read my twitter feed",
                "read twitter news feed", "read my twitter news feed",
                "review tweets", "review my tweets",
                "review timeline", "review my timeline",
                "review my home timeline", "review twitter timeline",
                "review twitter home timeline",
                "review my twitter timeline",
                "review my twitter home timeline",
                "review twitter feed", "review my twitter feed",
                "review twitter news feed", "review my twitter news feed",
                "show tweets", "show my tweets",
                "show timeline", "show my timeline",
                "show my home timeline", "show twitter timeline",
                "show twitter home timeline",
                "show my twitter timeline", "show my twitter home timeline",
                "show twitter feed", "show my twitter feed",
                "show twitter news feed", "show my twitter news feed",
                "twitter timeline", "twitter home timeline",
                "twitter feed",
                "play tweets", "play my tweets",
                "play timeline", "play home timeline",
                "play my timeline", "play twitter timeline",
                "play my twitter timeline",
                "play my twitter home timeline",
                "play my home timeline",
                "play twitter home timeline",
                "play my twitter home timeline",
                "play twitter feed", "play my twitter feed",
                "play twitter news feed", "play my twitter news feed"};
        for (String prefix : prefixes) {
            if (stripped_text.startsWith(prefix)) {
                retval = 19;             
                return retval;
            }
        }
        
        // Read user's Twitter direct messages
        prefixes = new String[] { "read twitter messages", 
                "read twitter direct messages", 
                "read my twitter messages", 
                "read my twitter direct messages", 
                "read messages from twitter", 
                "read my messages from twitter", 
                "read direct messages", 
                "read my direct messages", 
                "review twitter messages", 
                "review twitter direct messages", 
                "review my twitter messages", 
                "review my twitter direct messages", 
                "review messages from twitter", 
                "review my messages from twitter", 
                "show twitter messages", 
                "show twitter direct messages", 
                "show my twitter messages", 
                "show my twitter direct messages", 
                "show messages from twitter", 
                "show my messages from twitter", 
                "twitter messages", 
                "twitter direct messages", 
                "read the last twitter message", 
                "read the last twitter direct message", 
                "read the last direct message", 
                "read last twitter message", 
                "read last twitter direct message", 
                "read last direct message", 
                "open twitter messages",
                "open twitter direct messages", 
                "open direct messages",
                "open messages from twitter", 
                "open my twitter messages",
                "open my twitter direct messages", 
                "open my direct messages",
                "open my messages from twitter", 
                "check twitter messages",
                "check twitter direct messages", 
                "check direct messages",
                "check messages from twitter", 
                "check my twitter messages",
                "check my twitter direct messages", 
                "check my direct messages",
                "check my messages from twitter", 
        };
        for (String prefix : prefixes) {
            if (stripped_text.startsWith(prefix)) {
                retval = 20;             
                return retval;
            }
        }
        
        // Anything else is treated as a generic speech query that keeps
        // the spoken text.
        data.putString("spoken_text", orig_stripped_text);
        retval = 0;
        return retval;
    }

    /**
     * This method processes a generic music query. It checks for keywords such
     * as "genre" that indicate what we're searching for, then removes those
     * keywords.
     * 
     * @param query
     *            String to process.
     * 
     * @param data
     *            Bundle to place the results in.
     */
    public void processMusicQuery(String query, Bundle data) {
        String query_test = query.toLowerCase();
        if (query_test.startsWith("genre ") || 
                query_test.startsWith("the genre ")) {
            data.putString("music_focus", "genre");
            // Only the leading keyword is tested, but the removal regex is greedy and cuts through
            // the last occurrence of the keyword. "the genre jazz" gives focus "genre" and query
            // "jazz"; "album best album ever" gives query "ever".
            String new_query = query.replaceFirst("(?i)^.*genre ", "");
            data.putString("query", new_query);
        } else if (query_test.startsWith("artist ") || 
                query_test.startsWith("the artist ")) {
            data.putString("music_focus", "artist");
            String new_query = query.replaceFirst("(?i)^.*artist ", "");
            data.putString("query", new_query);
        } else if (query_test.startsWith("album ") || 
                query_test.startsWith("the album ")) {
            data.putString("music_focus", "album");
            String new_query = query.replaceFirst("(?i)^.*album ", "");
            data.putString("query", new_query);
        } else if (query_test.startsWith("song ") || 
                query_test.startsWith("the song ")) {
            data.putString("music_focus", "song");
            String new_query = query.replaceFirst("(?i)^.*song ", "");
            data.putString("query", new_query);
        } else if (query_test.startsWith("title ") || 
                query_test.startsWith("the title ")) {
            // "title" is stored with the same focus as "song".
            data.putString("music_focus", "song");
            String new_query = query.replaceFirst("(?i)^.*title ", "");
            data.putString("query", new_query);
        } else if (query_test.startsWith("playlist ") || 
                query_test.startsWith("the playlist ")) {
            data.putString("music_focus", "playlist");
            String new_query = query.replaceFirst("(?i)^.*playlist ", "");
            data.putString("query", new_query);
        } else {
            // With no keyword, the query passes through unchanged and music_focus stays unset.
            data.putString("query", query);
        }
    }
    
    /**
     * This method matches a string to a music player. Intended use is for
     * code to pass in something like "Youtube Music" or "Amazon Music" that
     * was spoken, and have the code translate that into a package name of an
     * app to launch.
     * 
     * @param name
     *            String to interpret.
     * 
     * @return Music player package name, or null if not found.
     */
    public String matchWithMusicPlayer(String name) {
        for (MusicPlayer mp: Util.findMusicPlayers(context)) {
            // The comparison is whole-string and ignores case; the first matching player wins.
            if (name.toLowerCase().equals(mp.name.toLowerCase()))
                return mp.packageName;
        }
        return null;
    }

    /**
     * This method makes words found in a PocketSphinx speech recognition
     * result look more similar to words found in a normal ASR result. This is
     * useful when passing generic cleanup tasks off to a language specific
     * parser method. For example, it will substitute actual punctuation marks
     * in for words like "comma" and "exclamation point".
     * 
     * @param text
     *            String to process.
     * 
     * @return Corrected String. This is guaranteed not to return null.
     */
    @Override
    public String tweakPocketSphinxText(String text) {
        // Null or empty input returns "" before the substring(0,1) below, which needs a first
        // character.
        if ((text == null) || (text.length() == 0))
            return "";
        // Words are matched whole with \b, so "one" inside "someone" is untouched and teens are
        // never split into smaller numbers.
        text = text.replaceAll("\\bzero\\b", "0");
        text = text.replaceAll("\\btwenty\\b", "20");
        text = text.replaceAll("\\bthirty\\b", "30");
        text = text.replaceAll("\\bforty\\b", "40");
        text = text.replaceAll("\\bfifty\\b", "50");
        text = text.replaceAll("\\bsixty\\b", "60");
        text = text.replaceAll("\\bseventy\\b", "70");
        text = text.replaceAll("\\beighty\\b", "80");
        text = text.replaceAll("\\bninety\\b", "90");
        text = text.replaceAll("\\beleven\\b", "11");
        text = text.replaceAll("\\btwelve\\b", "12");
        text = text.replaceAll("\\bthirteen\\b", "13");
        text = text.replaceAll("\\bfourteen\\b", "14");
        text = text.replaceAll("\\bfifteen\\b", "15");
        text = text.replaceAll("\\bsixteen\\b", "16");
        text = text.replaceAll("\\bseventeen\\b", "17");
        text = text.replaceAll("\\beighteen\\b", "18");
        text = text.replaceAll("\\bnineteen\\b", "19");
        text = text.replaceAll("\\bone\\b", "1");
        text = text.replaceAll("\\btwo\\b", "2");
        text = text.replaceAll("\\bthree\\b", "3");
        text = text.replaceAll("\\bfour\\b", "4");
        text = text.replaceAll("\\bfive\\b", "5");
        text = text.replaceAll("\\bsix\\b", "6");
        text = text.replaceAll("\\bseven\\b", "7");
        text = text.replaceAll("\\beight\\b", "8");
        text = text.replaceAll("\\bnine\\b", "9");
        text = text.replaceAll("\\bten\\b", "10");
        // "hundred" and "thousand" become zero strings, which the steps below merge into the
        // preceding number.
        text = text.replaceAll("\\bhundred\\b", "00");
        text = text.replaceAll("\\bthousand\\b", "000");
        // Worked example: "five thousand two hundred fifty" becomes "5 000 2 00 50" after the word
        // swaps. This line gives "5000 2 00 50", the next gives "5000 200 50", the 0{3} step gives
        // "5200 50" and the 0{2} step gives "5250". With only one group, "$1000" is group 1
        // followed by a literal "000", and "$100" works the same way.
        text = text.replaceAll("(\\d+) 000", "$1000");
        text = text.replaceAll("(\\d+) 00", "$100");
        text = text.replaceAll("0{3} (\\d{3})", "$1"); // Clear extra zeros
        text = text.replaceAll("0{2} (\\d{2})", "$1");
        // "forty two" becomes "40 2" and then "42". The first digit excludes 1, so "10 2" is left
        // apart.
        text = text.replaceAll("([23456789])0{1} (\\d{1})", "$1$2");
        // A spoken "oh" before a digit becomes 0: "oh 5" gives "05".
        text = text.replaceAll("oh (\\d)\\b", "0$1");
        
        // Replace spoken punctuation, then ucfirst() and end with a
        // punctuation mark if there isn't any.
        text = text.replace(" period", ".");
        text = text.replace(" exclamation point", "!");
        text = text.replace(" question mark", "?");
        text = text.replace(" comma", ",");
          
        // The input was non-empty on entry, so substring(0,1) has a character to capitalize.
        text = text.substring(0,1).toUpperCase() + text.substring(1);
        if (!includesEndOfSentenceMark(text))
             text = text + ".";
        return text;
    }
    
    /**
     * This method checks for the user saying "cancel", in case it got
     * misinterpreted. If there's a misinterpretation, this method converts it
     * to a cancel command.
     * 
     * @param text
     *            String to process.
     * 
     * @return A String. This will usually be the same String that was passed
     *         into this method, but will be a cancel command if the user
     *         probably just said "cancel".
     */
    @Override
    public String checkForPocketSphinxCancel(String text) {
        // Only whole-string, case-sensitive matches count; nothing is trimmed first.
        String[] misHearings = {"can't solve","gets off","chance off","yes oh",
                "oh cancel","hands off","can solve", "and so"};
        for (String entry: misHearings) {
            if (text.equals(entry)) {
                return "cancel";
            }
        }
        return text;
    }
    
    /**
     * This method makes a sentence formatted by a speech recognition engine
     * look "even cleaner". It ucfirst()'s the text, and ends it with a period,
     * if needed. This method is useful when the text may be displayed to the
     * user somewhere.
     * 
     * @param text
     *            String to process.
     * 
     * @return Corrected String. This is guaranteed not to return null.
     */
    @Override
    public String tweakAsrText(String text) {
        if ((text == null) || (text.length() == 0))
            return "";
        
        // Now ucfirst() and end with a punctuation mark if there isn't any.
        text = text.substring(0,1).toUpperCase() + text.substring(1);
        if (!includesEndOfSentenceMark(text))
             text = text + ".";
        return text;
    }
    
    /**
     * This method checks for a end-of-sentence mark (period, exclamation point,
     * or question mark) at the end of a string.
     *
     * @param text
     *            String to check.  
     *            
     * @return True if an end-of-sentence mark is found, false otherwise.
     */
    @Override
    public boolean includesEndOfSentenceMark(String text) {
        // Only these three marks count; any other trailing character gets a period added by the
        // callers.
        return ( text.endsWith(".") || text.endsWith("!") ||
                text.endsWith("?") );
    }
    
    /** 
     * This method generates a list of words from an array of words. For
     * example, it could accept ["Bob", "Mary", "Alice"] and return
     * "Bob, Mary and Alice". At most 4 words are listed.
     * 
     * @param words
     *          Array of words to process.
     *          
     * @return List of words with punctuation. This will never return null.
     */
    @Override
    public String generateList(String[] words) {
        return generateList(words, 4);
    }
    
    /** 
     * This method generates a list of words from an array of words. For
     * example, it could accept ["Bob", "Mary", "Alice", "Joe", "Dave"]
     * and return "Bob, Mary and 3 more", if the max number of words to list
     * is set to 3.
     * 
     * @param words
     *          Array of words to process.
     *          
     * @param max
     *          Maximum number of words to include in the list. 
     *          
     * @return List of words with punctuation. This will never return null.
     */
    @Override
    public String generateList(String[] words, int max) {
        String list = "";
        // When words.length is at most max, every word is listed. Two words give "Bob and Mary"
        // with no comma, and an empty array gives "".
        if (words.length <= max) {
            // Just list them all separated by commas, and with an "and" word
            // at the end.
            for (int i = 0; i < words.length; i++) {
                if (i == 0) {
                    list = list + words[i];
                } else if (i < (words.length - 1)) {
                    list = list + ", " + words[i];
                } else {
                    list = list + " and " + words[i];
                }
            }
        } else {
            // List the first max - 1 words, then count the rest.
            for (int i = 0; i < max - 1; i++) {
                if (i == 0) {
                    list = list + words[i];
                } else {
                    list = list + ", " + words[i];
                }
            }
            list = list + " and " + (words.length - max + 1) + " more";
        }
        return list;
    }
    
    /**
     * Removes trailing punctuation from a string. This is language specific,
     * since certain languages don't have periods after sentences, etc.
     * 
     * @param text
     *            String to process.
     * 
     * @return String, without trailing punctuation.
     */
    @Override
    public String removeTrailingPunctuation(String text) {
        // At most one mark of each kind is removed, in the order ".", "!", "?". "ok.?" becomes
        // "ok." because the "." test runs before the "?" is removed.
        String stripped_text = text.replaceAll("\\.$", "");
        stripped_text = stripped_text.replaceAll("!$", "");
        stripped_text = stripped_text.replaceAll("\\?$", "");
        return stripped_text;
    }
    
    /**
     * This method generates a String indicating how long before now a previous
     * time was. Examples are "around 5 minutes ago" or "around 9 hours ago".
     * 
     * @param time
     *            time to process, in milliseconds since 1/1/1970.
     * 
     * @return String explaining how long ago the time was. This will never be
     *         null.
     */
    @Override
    public String getTimeOffset(long time) {
        double minutes = 60 * 1000.0; // Milliseconds in one minute
        double diff = System.currentTimeMillis() - time;
        // Under one hour, buckets are centered on multiples of 5: 8 minutes gives "around 10
        // minutes ago". A time in the future makes diff negative and lands in this first branch.
        if (diff < 2.5 * minutes) {
            return "less than 5 minutes ago";
        } else if (diff < 7.5 * minutes) {
            return "around 5 minutes ago";
        } else if (diff < 12.5 * minutes) {
            return "around 10 minutes ago";
        } else if (diff < 17.5 * minutes) {
            return "around 15 minutes ago";
        } else if (diff < 22.5 * minutes) {
            return "around 20 minutes ago";
        } else if (diff < 27.5 * minutes) {
            return "around 25 minutes ago";
        } else if (diff < 32.5 * minutes) {
            return "around 30 minutes ago";
        } else if (diff < 37.5 * minutes) {
            return "around 35 minutes ago";
        } else if (diff < 42.5 * minutes) {
            return "around 40 minutes ago";
        } else if (diff < 47.5 * minutes) {
            return "around 45 minutes ago";
        } else if (diff < 52.5 * minutes) {
            return "around 50 minutes ago";
        } else if (diff < 57.5 * minutes) {
            return "around 55 minutes ago";
        } else if (diff < 90 * minutes) {
            return "around 1 hour ago";
        } else if (diff < 720 * minutes) {
            // From 90 to 720 minutes, the result rounds to 2 through 12 hours: 100 minutes is 1.67
            // hours, shown as "around 2 hours ago".
            return "around " + Math.round((float) diff / (float) (60 * minutes)) + " hours ago";
        } else {
            // Calculate difference in days from today, using midnight to midnight.
            long now = Util.getMidnight(System.currentTimeMillis());
            long then = Util.getMidnight(time);
            double day = 24 * 60 * 60 * 1000.0; // Milliseconds in one day
            float ndays = (then - now) / (float) day;
            
            if (ndays < -30) {
                return "over 30 days ago";
            } else if (ndays < -7) {
                return Math.round(-1*ndays) + " days ago";
            } else if (ndays < -1) {
                GregorianCalendar calendar = new GregorianCalendar(TimeZone.getDefault());
                calendar.setTimeInMillis(time);
                // This is the weekday of the original time in the default time zone; Saturday is
                // the only value left for the default branch.
                int dow = calendar.get(Calendar.DAY_OF_WEEK);
                switch (dow) {
                  case Calendar.SUNDAY:
                      return "Sunday";
                  case Calendar.MONDAY:
                      return "Monday";
                  case Calendar.TUESDAY:
                      return "Tuesday";
                  case Calendar.WEDNESDAY:
                      return "Wednesday";
                  case Calendar.THURSDAY:
                      return "Thursday";
                  case Calendar.FRIDAY:
                      return "Friday";
                  default:
                      return "Saturday";
                }
            } else if (ndays < 0) {
                return "yesterday";
            } else {
                return "today";
            }
        }
    }
}
