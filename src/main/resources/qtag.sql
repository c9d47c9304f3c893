-- The qtag database that librarymanager keeps in step with the libraries folder.
CREATE DATABASE IF NOT EXISTS `qtag` DEFAULT CHARACTER SET utf8mb4;

CREATE TABLE IF NOT EXISTS `qtag`.`vendor` (
  `id` BIGINT NOT NULL PRIMARY KEY,
  `name` VARCHAR(255) NOT NULL,
  `description` TEXT
);

CREATE TABLE IF NOT EXISTS `qtag`.`scripttemplate` (
  `id` BIGINT NOT NULL PRIMARY KEY,
  `vendor_id` BIGINT NOT NULL,
  `category_id` BIGINT NOT NULL DEFAULT 1,
  `name` VARCHAR(255) NOT NULL,
  `description` TEXT,
  `url` TEXT,
  `version` VARCHAR(255),
  `html` MEDIUMTEXT,
  `pre` MEDIUMTEXT,
  `script` MEDIUMTEXT,
  `post` MEDIUMTEXT,
  `location_id` BIGINT NOT NULL DEFAULT 0,
  `position_id` BIGINT NOT NULL DEFAULT 0,
  `location_detail` TEXT,
  `image_url` TEXT,
  `uses_doc_write` TINYINT NOT NULL DEFAULT 0,
  `async` TINYINT NOT NULL DEFAULT 0,
  `private` TINYINT NOT NULL DEFAULT 0,
  `sources_location` VARCHAR(255),
  `master_sources_location` VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS `qtag`.`universalvar` (
  `id` BIGINT NOT NULL PRIMARY KEY,
  `name` VARCHAR(255),
  `js_name` VARCHAR(255) NOT NULL,
  `description` TEXT
);

CREATE TABLE IF NOT EXISTS `qtag`.`param` (
  `id` BIGINT NOT NULL PRIMARY KEY,
  `scripttemplate_id` BIGINT NOT NULL,
  `sources_location` VARCHAR(255),
  `name` VARCHAR(255),
  `description` TEXT,
  `token` VARCHAR(255),
  `has_default_value` TINYINT NOT NULL DEFAULT 0,
  `universalvar_id` BIGINT
);
