/*
 * Holds a fixed set of tutorials, each an ordered list of text-and-image cards, grouped into
 * categories that the constructor builds once. Each tutorial adds itself to every category passed
 * to its constructor, so one tutorial can appear under several categories. Callers look up
 * categories and tutorials by ids made from their names' hash codes. They then open a
 * TutorialSession, which shows one card at a time through a CardCallback and steps forward and
 * back. Card images are fetched from ResourceProvider on first use and cached on the card; a
 * session loads its first image at once and the rest on a background thread.
 */
package app.script;

import com.fentavex.fentavex3free.R;

import java.util.ArrayList;

public class TutorialLibrary {
	/**
	 * This class never assigns this static field.
	 */
	public static TutorialLibrary instance;

	public TutorialLibrary() {
		populateTutorials();
	}

	/**
	 * One page of a tutorial: its text plus a resource id whose image is looked up on first use.
	 */
	public static class TutorialCard {

		TutorialCard(String text, int imageId) {
			this.text= text;
			this.imageId= imageId;
		}

		public String text;
		private final int imageId;
		private Object image;

		/**
		 * The first call looks the image up through ResourceProvider and caches it, and later
		 * calls return the cached object. If the lookup gives null, the failure is logged and
		 * reported through require. The field then stays null, so the next call tries the lookup
		 * again.
		 */
		public Object getImage() {
			if (image == null) {
				image= ResourceProvider.instance.getResource(imageId);
				if (image == null) {
					String s= "TutorialCard.getImage Text:" + text + " has an invalid imageId:" + imageId;
					FentavexUtil.instance.writeLog(FentavexUtil.LogLevel.ERROR, s);
					FentavexUtil.instance.require(false, s);
				}
			}
			return image;
		}
	}

	public static class Tutorial {
		/**
		 * The id is the name's hash code, so two tutorials with equal names get equal ids.
		 */
		Tutorial(String name, TutorialCategory... categories) {
			id= name.hashCode();
			this.name= name;
			// Passing two categories lists this same object in both of them.
			for (TutorialCategory category: categories) category.tutorials.add(this);
		}

		public int id;
		public String name;
		private final ArrayList<TutorialCard> cards= new ArrayList<>();

		/**
		 * Returns this so cards can be chained in the order getCard numbers them.
		 */
		public Tutorial addCard(TutorialCard card) {
			cards.add(card);
			return this;
		}

		public int getCardCount() {return cards.size();}

		/**
		 * Out-of-range positions give null rather than an exception; for a 7-card tutorial, the
		 * valid positions are 0 to 6.
		 */
		public TutorialCard getCard(int position) {
			return (position < 0 || position >= cards.size()) ? null : cards.get(position);
		}

		/**
		 * Calls getImage on every card so that each image is fetched and cached; a session runs
		 * this on a separate thread.
		 */
		public void preloadImages() {
			for (TutorialCard card: cards) card.getImage();
		}
	}

	/**
	 * A named group of tutorials; as with Tutorial, its id is the name's hash code.
	 */
	public static class TutorialCategory {
		TutorialCategory(String name) {
			id= name.hashCode();
			this.name= name;
		}

		public int id;
		public String name;
		private final ArrayList<Tutorial> tutorials= new ArrayList<>();

		/**
		 * Returns a new array, so callers cannot change the category's list through it.
		 */
		public Tutorial[] getTutorials() {
			return tutorials.toArray(new Tutorial[0]);
		}
	}

	public interface CardCallback {
		/**
		 * position is the card now shown and oldPosition the one before it. On a session's first
		 * card, oldPosition is 0, because the position field has not yet been set.
		 */
		void onCardShown(TutorialCard card, Boolean hasPrevious, Boolean hasNext, int position, int oldPosition);
	}

	/**
	 * Tracks the current card of one tutorial and reports each move through the callback.
	 */
	public static class TutorialSession {
		private int position;
		private final Tutorial tutorial;
		private final CardCallback callback;

		public TutorialSession(Tutorial tutorial, int position, CardCallback callback) {
			// An empty tutorial and a null callback are both logged and reported through require
			// before any card is touched.
			if (tutorial.getCardCount() == 0) {
				String s= "TutorialSession.constructor Tutorial name:" + tutorial.name + " has no cards";
				FentavexUtil.instance.writeLog(FentavexUtil.LogLevel.ERROR, s);
				FentavexUtil.instance.require(false, s);
			}
			if (callback == null) {
				String s= "TutorialSession.constructor Tutorial name:" + tutorial.name + " has a null displayCardCallback";
				FentavexUtil.instance.writeLog(FentavexUtil.LogLevel.ERROR, s);
				FentavexUtil.instance.require(false, s);
			}
			this.tutorial= tutorial;
			this.callback= callback;
			// NO_POSITION (-1) opens the session at the first card; any other value is used as
			// given.
			if (position == NO_POSITION) position= 0;
			tutorial.getCard(position).getImage(); // ensure first image has been loaded before returning
			showCard(position);
			// Runs after the first card is shown. That image is already cached, so only the other
			// cards' images are looked up on the new thread.
			new Thread(tutorial::preloadImages).start();
		}

		/**
		 * With 7 cards, position 6 gives hasNext false; hasPrevious is false only at position 0.
		 */
		private Boolean hasNext() {return position < tutorial.getCardCount() - 1;}

		private Boolean hasPrevious() {return position > 0;}

		private void showCard(int position) {
			// The old position is read before the field changes, so the callback receives both
			// positions.
			int priorPosition= this.position;
			this.position= position;
			callback.onCardShown(tutorial.getCard(position), hasPrevious(), hasNext(), this.position, priorPosition);
		}

		/**
		 * Passed to the constructor to start at card 0.
		 */
		public static int NO_POSITION= -1;

		public int getPosition() {return position;}

		/**
		 * Callers are expected to check the hasNext flag from the callback first; calling this on
		 * the last card is logged and reported through require.
		 */
		public void nextCard() {
			if (!hasNext()) {
				FentavexUtil.instance.writeLog(FentavexUtil.LogLevel.ERROR, "TutorialSession.nextCard Called when there are no more cards");
				FentavexUtil.instance.require(false, "TutorialSession.nextCard Called when there are no more cards");
			}
			showCard(position + 1);
		}

		/**
		 * Callers are expected to check the hasPrevious flag first; calling this on the first card
		 * is logged and reported through require.
		 */
		public void prevCard() {
			if (!hasPrevious()) {
				FentavexUtil.instance.writeLog(FentavexUtil.LogLevel.ERROR, "TutorialSession.prevCard Called when there is no previous card");
				FentavexUtil.instance.require(false, "TutorialSession.prevCard Called when there is no previous card");
			}
			showCard(position - 1);
		}
	}

	/**
	 * Filled once by populateTutorials from the constructor, in the order that getCategories
	 * returns them.
	 */
	private final ArrayList<TutorialCategory> categories= new ArrayList<>();

	public TutorialCategory[] getCategories() {return categories.toArray(new TutorialCategory[0]);}

	/**
	 * Scans every tutorial in every category and keeps the last match. A tutorial listed in two
	 * categories is the same object, so it is still found. If two ids collide, the one met last
	 * wins, and a miss is reported through require.
	 */
	public Tutorial findTutorialById(int id) {
		Tutorial result= null;
		for (TutorialCategory cat: categories)
			for (Tutorial t: cat.tutorials)
				if (t.id == id) result= t;
		if (result == null) {
			FentavexUtil.instance.require(false, "Tutorial with id:" + id + " not found");
		}
		return result;
	}

	/**
	 * As with findTutorialById, the last matching category wins. A miss is reported through
	 * require and then raises a RuntimeException, so this never returns null.
	 */
	public Tutorial[] getCategoryTutorials(int id) {
		TutorialCategory category= null;
		for (TutorialCategory cat: categories)
			if (cat.id == id) category= cat;
		if (category == null) {
			FentavexUtil.instance.require(false, "Category with id:" + id + " not found");
			throw new RuntimeException("");
		}
		return category.tutorials.toArray(new Tutorial[0]);
	}

	/**
	 * The order of the categories.add calls and of the addCard calls sets the order that
	 * getCategories and getCard return.
	 */
	private void populateTutorials () {
		final TutorialCategory main= new TutorialCategory("Quick Start");
		categories.add(main);
		final TutorialCategory importing= new TutorialCategory("Importing and Exporting");
		categories.add(importing);

		// Listed only under Quick Start; the constructor call alone registers it there.
		Tutorial recNoText=
			new Tutorial("Record without importing or typing lines", main).addCard(new TutorialCard(
			"Tap (+) on the Script Library screen.\n\nTap Create Script on Device, type a script name and choose a language.", R.drawable.tutorial_000_library_new
		)).addCard(new TutorialCard(
			"Add characters to the script, or leave it and add more later if you want to.\n\n" +
				"If you don't add any, you'll be able to record for \"Me\" and \"Other\".", R.drawable.tutorial_001_add_chrs
		)).addCard(new TutorialCard(
			"Tap the script name to open the Learn Script screen, then tap the Edit menu item.",
			R.drawable.tutorial_001_learn_no_lines
		)).addCard(new TutorialCard(
			"You're now ready to record.\nTap a Character button at the bottom of the screen to start.\n\nIf you haven't subscribed, you'll need to start your free trial.\nNo signup is required.",
			R.drawable.tutorial_000_record_me_button
		)).addCard(new TutorialCard(
			"Record the line, then tap another Character button (or the same one again) to record another line.",
			R.drawable.tutorial_001_record_other_button
		)).addCard(new TutorialCard(
			"When you're finished, tap the Stop button.", R.drawable.tutorial_001_record_stop_button
		)).addCard(new TutorialCard(
			"After recording, you can add some text to important lines so that you know where you are in the script.\n\n" +
				"Tap a line to highlight it,\nthen tap again to edit.", R.drawable.tutorial_001_record_add_text
		));

		// Passed both categories, so this one tutorial object appears under Quick Start and under
		// Importing and Exporting.
		new Tutorial("Importing a file", main, importing).addCard(new TutorialCard(
			"Tap (+) on the Script Library screen, then tap Import pdf, txt or rhr file.", R.drawable.tutorial_000_library_new
		)).addCard(new TutorialCard(
			"Select the location of the file, using your device's file picker screen.\n\nNote that the look of this screen depends on the device manufacturer.",
			R.drawable.tutorial_002_file_chooser
		)).addCard(new TutorialCard(
			"Tap on the file and, if asked, choose to open the file with Script Fentavex.",
			R.drawable.tutorial_002_file_chooser_file
		)).addCard(new TutorialCard(
			"Confirm the script name and language.\n\nTap OK, then choose which character is yours.",
			R.drawable.tutorial_002_script_edit
		)).addCard(new TutorialCard(
			"The script is now imported, and is at the bottom of the Script Library.",
			R.drawable.tutorial_002_script_library_sample
		)).addCard(new TutorialCard(
			"You may get a message saying:\n\n" +
				"Oops! This PDF contains only scans.\n\n" +
				"See the separate tutorial explaining what this means and what to do.",
			R.drawable.tutorial_000_import_oops
		)).addCard(new TutorialCard(
			"If the lines are all mixed up, then the script is probably in a non-standard format." +
				"\n\nSee the separate tutorial on formatting txt files, " +
				"or feel free to send us the file and we'll try to help.",
			R.drawable.tutorial_000_learn_scrambled
		));

		// Listed only under Importing and Exporting; its cards describe a plain-text script
		// layout, one rule per card.
		new Tutorial("Formatting a Text file to import", importing).addCard(new TutorialCard(
			"You can create a file on your PC or Mac and save it as a Plain Text file (.txt). \n\n" +
				"See separate tutorial for how to import it into the app.",
			R.drawable.tutorial_000_library_new
		)).addCard(new TutorialCard(
			"The text in the file must be formatted in a standard way." +
				"\n\nThe following pages describe an easy to use format.",
			R.drawable.tutorial_005_standard_format
		)).addCard(new TutorialCard(
			"Start all lines of the script at the left margin.", R.drawable.tutorial_005_left_margin
		)).addCard(new TutorialCard(
			"Put character names in UPPER CASE on a line of their own, preceded by a blank line.",
			R.drawable.tutorial_005_names
		)).addCard(new TutorialCard(
			"Type dialog under the character name.\n\nPut stage directions (in parentheses)." +
				"\n\n(beat) or (pause) will give a 1 or 3 second break when playing the line.",
			R.drawable.tutorial_005_dialog
		)).addCard(new TutorialCard(
			"Scene labels should be on their own lines" +
				" and say 'Scene' plus a number." +
				"\n\nThis can be followed by the name of the scene.",
			R.drawable.tutorial_005_scenes
		)).addCard(new TutorialCard(
			"Act labels should be on their own lines before the scene label," +
				" and contain just the word 'Act' plus a number.",
			R.drawable.tutorial_005_acts
		)).addCard(new TutorialCard(
			"You can put a line break within dialog by typing <br>\n\nThis can be useful for prose and long speeches.",
			R.drawable.tutorial_005_breaks
		));

		// Listed only under Importing and Exporting; several of its cards reuse drawable ids that
		// other tutorials also use.
		new Tutorial("Message: Oops! This PDF contains only scans", importing).addCard(new TutorialCard(
			"When importing a PDF, you may get a message saying that it contains only scans." +
				"\n\nThis means that it doesn't contain the text of the script, only pictures of the pages.",
			R.drawable.tutorial_shared_oops
		)).addCard(new TutorialCard(
			"To see which type of PDF you have, try to select some of the text.\n\n" +
				"If individual words are highlighted, it contains the text." +
				" If a block is highlighted, it contains only images.",
			R.drawable.tutorial_003_highlighting
		)).addCard(new TutorialCard(
			"A PDF containing only images can't be imported, as the importer needs the text of the script." +
				"\n\nIf you can't get hold of a text PDF there are still ways to use the app:",
			R.drawable.tutorial_003_options
		)).addCard(new TutorialCard(
			"Record the script without importing or typing your lines first." +
				"\n\nSee the separate tutorial on how to do this.",
			R.drawable.tutorial_000_record_me_button
		)).addCard(new TutorialCard(
			"Create a text file on your PC or Mac, then import it into the app." +
				"\n\nSee the separate tutorial on how to do this.",
			R.drawable.tutorial_000_library_new
		)).addCard(new TutorialCard(
			"Type the lines directly into the app.\n\nThis is fine for short scripts but not very efficient for long ones.",
			R.drawable.tutorial_000_library_new
		)).addCard(new TutorialCard(
			"You may consider using an Optical Character Recognition program to turn the images into text." +
				"\n\nMost of these are not accurate enough, so the resulting text does not import well.",
			R.drawable.tutorial_000_learn_scrambled
		));
	}
}
