/* Tag library PACKAGE_NAMEVERSION_NAME, written by librarymanager. */
var library = {
	name: "PACKAGE_NAMEVERSION_NAME",
	config: {
		/*~DATA*//*~DATA*/
	},
	script: function () {
		/*~SCRIPT*//*~SCRIPT*/
	},
	pre: function () {
		/*~PRE*//*~PRE*/
	},
	post: function () {
		/*~POST*//*~POST*/
	}
};
